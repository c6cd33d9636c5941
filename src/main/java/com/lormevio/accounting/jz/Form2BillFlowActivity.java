/*
 * Shows a list of charge records for one report drill-down. Four static intent builders each store
 * a show type (0, 0, 1 or 2) together with books, members, dates and filters as extras. onCreate
 * builds the list and header from those extras, then loadData reads the show type again and picks
 * one of three queries. Later reloads come from the event bus subscription when a BillChangedEvent
 * or DataChangedEvent2 arrives. Each query runs through workerSThreadChange and replaces the
 * previous one through loadDisposable, so only the newest result reaches the adapter; an empty
 * result closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeFlowAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormBillType;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.ArrowBackgroundDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Form2BillFlowActivity extends BaseActivity {
    /**
     * Extra keys shared by the builders and the readers below; a builder that omits a key leaves
     * the reader's default in force, e.g. createIntentForBooks sets no sample flag, so it reads
     * back as false.
     */
    private static final String EXTRA_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String EXTRA_SHOW_TYPE = "PARAM_SHOW_TYPE";
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    private static final String EXTRA_BOOKS = "PARAM_BOOKS";
    private static final String EXTRA_MEMBERS = "PARAM_MEMBERS";
    private static final String EXTRA_IN_OUT_TYPE = "PARAM_IN_OUT_TYPE";
    private static final String EXTRA_START_DATE = "PARAM_START_DATE";
    private static final String EXTRA_END_DATE = "PARAM_END_DATE";
    private static final String EXTRA_MEMBER_ID = "PARAM_MEMBER_ID";
    private static final String EXTRA_BILL_IN = "PARAM_BILL_IN";
    private static final String EXTRA_BILL_OUT = "PARAM_BILL_OUT";
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    private static final String EXTRA_PARENT_NAME = "PARAM_PARANT_NAME";

    /**
     * Receives the result of every load; onCreate creates it before any query starts, so the
     * result handlers can rely on it.
     */
    private ChargeFlowAdapter adapter;
    private View rootView;
    /**
     * Handle of the newest query only, replaced on each load so disposeLoad can cancel it; the
     * event bus subscription is kept apart from it.
     */
    private Disposable loadDisposable;

    /**
     * Show type 0 builder with an explicit sample flag and an optional parent name; a non-empty
     * parentName later sends loadBillTypeData to the by-parent query. start and end are stored as
     * epoch milliseconds through getTime, so neither may be null.
     */
    public static Intent createIntent(Context context, boolean sampleData, String userId,
                                      ArrayList<AccountBook> books, ArrayList<FormMember> members, Date start, Date end,
                                      int billType, String billName, String parentName) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, sampleData);
        intent.putExtra(EXTRA_SHOW_TYPE, 0);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_MEMBERS, members);
        intent.putExtra(EXTRA_START_DATE, start.getTime());
        intent.putExtra(EXTRA_END_DATE, end.getTime());
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        intent.putExtra(EXTRA_PARENT_NAME, parentName);
        return intent;
    }

    /**
     * Show type 0 builder without the sample flag or parent name, so the screen reads sampleData
     * as false and always takes the unfiltered bill type query.
     */
    public static Intent createIntentForBooks(Context context, String userId, ArrayList<AccountBook> books,
                                              ArrayList<FormMember> members, Date start, Date end,
                                              int billType, String billName) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        //不是示例数据
        intent.putExtra(EXTRA_SHOW_TYPE, 0);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_MEMBERS, members);
        intent.putExtra(EXTRA_START_DATE, start.getTime());
        intent.putExtra(EXTRA_END_DATE, end.getTime());
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        return intent;
    }

    /**
     * Show type 1 builder for one member's charges within the given income and expense bill types.
     * All extras are written before the member check runs, so a failing check throws before any
     * Intent is returned.
     */
    public static Intent createIntentForBillTypes(Context context, boolean sampleData, String userId,
                                                  ArrayList<AccountBook> books, ArrayList<FormMember> members,
                                                  ArrayList<FormBillType> billIn, ArrayList<FormBillType> billOut,
                                                  Date start, Date end, String memberId, int inOutType) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, sampleData);
        intent.putExtra(EXTRA_SHOW_TYPE, 1);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_MEMBERS, members);
        intent.putExtra(EXTRA_BILL_IN, billIn);
        intent.putExtra(EXTRA_BILL_OUT, billOut);
        intent.putExtra(EXTRA_START_DATE, start.getTime());
        intent.putExtra(EXTRA_END_DATE, end.getTime());
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_IN_OUT_TYPE, inOutType);
        // Passes only for a single member whose id equals memberId: two members fail the first
        // test, one member with another id fails the second, and an empty list fails at get(0)
        // with IndexOutOfBoundsException. initHeader relies on this when it titles the screen with
        // members[0].name.
        if (members.size() > 1 || !members.get(0).id.equals(memberId)) {
            throw new IllegalArgumentException("mbs param error!");
        }
        return intent;
    }

    /**
     * Show type 2 builder for one book: the book is wrapped in a one-item list so the shared
     * EXTRA_BOOKS key and the header code work unchanged, and loadMonthData takes it back with
     * books.get(0). No bill filters are stored and the sample flag is false.
     */
    public static Intent createIntentForBook(Context context, String userId, AccountBook book, ArrayList<FormMember> members, Date start, Date end, int inOutType) {
        Intent intent = new Intent(context, Form2BillFlowActivity.class);
        ArrayList<AccountBook> books = new ArrayList<>(1);
        books.add(book);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, false);
        intent.putExtra(EXTRA_SHOW_TYPE, 2);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_MEMBERS, members);
        intent.putExtra(EXTRA_START_DATE, start.getTime());
        intent.putExtra(EXTRA_END_DATE, end.getTime());
        intent.putExtra(EXTRA_IN_OUT_TYPE, inOutType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2_bill_flow);
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView detailList = (RecyclerView) findViewById(R.id.detail_list);
        detailList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChargeFlowAdapter(this);
        detailList.setAdapter(adapter);
        // The sample mark is visible only when a builder set the sample flag to true;
        // createIntentForBooks and createIntentForBook leave it hidden.
        boolean sampleData = getIntent().getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        findViewById(R.id.sample_data_mark).setVisibility(sampleData ? View.VISIBLE : View.GONE);

        // initHeader runs before the first load so the header and title are filled from the extras
        // while the query is still pending.
        initHeader();
        loadData();

        // Both event types trigger the same reload of the current show type, and any other event
        // object is ignored. This subscription goes to addDisposable directly, so disposeLoad
        // never cancels it.
        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof BillChangedEvent) {
                    loadData();
                } else if (o instanceof DataChangedEvent2) {
                    loadData();
                }
            }
        }));
    }

    /**
     * Fills the header from the extras, wires the two popups and sets the title by show type. A
     * missing date extra falls back to the current time.
     */
    private void initHeader() {
        Intent intent = getIntent();
        AccountBook books[] = intent.getParcelableArrayListExtra(EXTRA_BOOKS).toArray(new AccountBook[0]);
        FormMember members[] = intent.getParcelableArrayListExtra(EXTRA_MEMBERS).toArray(new FormMember[0]);
        Date start = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        Date end = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));

        TextView formBooks = (TextView) ViewFinder.findView(rootView, R.id.form_books);
        // Names are joined with a trailing comma that is then removed: books named A and B give
        // "A,B," and then "A,B". The length check keeps deleteCharAt off an empty builder, which
        // would throw.
        if (books.length > 0) {
            StringBuilder names = new StringBuilder();
            for (AccountBook book : books) {
                names.append(book.getName()).append(',');
            }
            names.deleteCharAt(names.length() - 1);
            formBooks.setText(names);
        } else {
            formBooks.setText("");
        }

        TextView formMembers = (TextView) ViewFinder.findView(rootView, R.id.form_members);
        if (members.length > 0) {
            StringBuilder names = new StringBuilder();
            for (FormMember member : members) {
                names.append(member.name).append(',');
            }
            names.deleteCharAt(names.length() - 1);
            formMembers.setText(names);
        } else {
            formMembers.setText("");
        }

        // Both ends use the same day-level pattern and are joined by a hyphen with no spaces; the
        // time of day is not shown.
        TextView formDate = (TextView) findViewById(R.id.form_date_range);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        formDate.setText(sdf.format(start) + "-" + sdf.format(end));

        formBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBooksPopup();
            }
        });
        formMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMembersPopup();
            }
        });

        // Show type 0 titles with the bill name, 1 with the single member that
        // createIntentForBillTypes enforces, 2 with a fixed label; any other value keeps the
        // default title.
        int showtype = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
        if (showtype == 0) {
            setTitle(getIntent().getStringExtra(EXTRA_BILL_NAME));
        } else if (showtype == 1) {
            setTitle(members[0].name);
        } else if (showtype == 2) {
            setTitle("流水");
        }
    }

    /**
     * The show type is read on every call, so reloads from the event bus follow the same branch as
     * the first load; an unknown type loads nothing.
     */
    private void loadData() {
        // 0: by bill type, 1: by member, 2: single book
        int showtype = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
        if (showtype == 0) {
            loadBillTypeData();
        } else if (showtype == 1) {
            loadBillInOutData();
        } else if (showtype == 2) {
            loadMonthData();
        }
    }

    /**
     * Show type 0: charges of one bill type over the chosen books, members and date range;
     * billType falls back to 1 when the extra is absent.
     */
    private void loadBillTypeData() {
        Intent intent = getIntent();
        boolean sampleData = intent.getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        String parentName = intent.getStringExtra(EXTRA_PARENT_NAME);
        boolean filterByParent = !TextUtils.isEmpty(parentName);
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        ArrayList<FormMember> members = intent.getParcelableArrayListExtra(EXTRA_MEMBERS);
        Date start = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        Date end = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        int billType = intent.getIntExtra(EXTRA_BILL_TYPE, 1);
        String billName = intent.getStringExtra(EXTRA_BILL_NAME);

        // Disposes the earlier load before querying, so only the latest load can update the
        // adapter. The event bus subscription added in onCreate stays active.
        disposeLoad();

        BillDataSource dataSource = DataManager.getInstance().getBillDataSource();
        // Without a parent name the plain query runs and receives sampleData; the by-parent query
        // takes no sample flag, though its result still reaches the adapter together with
        // sampleData.
        if (!filterByParent) {
            addLoadDisposable(dataSource.queryBillTypeCharges(asContext(), sampleData,
                    userId, books, members, start, end, billType, billName)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<ChargeItemData>>() {
                        @Override
                        public void accept(List<ChargeItemData> chargeItemData) throws Exception {
                            handleResult(chargeItemData);
                        }

                        public void handleResult(List<ChargeItemData> data) throws Exception {
                            // An empty result finishes the activity instead of showing an empty
                            // list; dismissLoading is called only on the non-empty path.
                            if (data.size() == 0) {
                                finish();
                            } else {
                                adapter.setData(data, sampleData);
                                dismissLoading();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            handleError(throwable);
                        }

                        public void handleError(Throwable error) throws Exception {
                            // Errors are logged and the loading state cleared, leaving whatever
                            // the adapter showed before.
                            logger.d("updateBillTypeData failed!", error);
                            dismissLoading();
                        }
                    }));
        } else {
            addLoadDisposable(dataSource.queryBillTypeChargesByParent(asContext(), userId, books,
                    members, start, end, billType, billName, parentName)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<ChargeItemData>>() {
                           @Override
                           public void accept(List<ChargeItemData> chargeItemData) throws Exception {
                               handleResult(chargeItemData);
                           }

                           public void handleResult(List<ChargeItemData> data) throws Exception {
                               if (data.size() == 0) {
                                   finish();
                               } else {
                                   adapter.setData(data, sampleData);
                                   dismissLoading();
                               }
                           }
                       }, new Consumer<Throwable>() {
                           @Override
                           public void accept(Throwable throwable) throws Exception {
                               handleError(throwable);
                           }

                           public void handleError(Throwable error) throws Exception {
                               logger.d("updateBillTypeData failed!", error);
                               dismissLoading();
                           }
                       }
                    ));
        }
    }

    /**
     * Show type 1: one member's charges limited to the given income and expense bill types; only
     * the member id is sent to the query, not the members list. inOutType falls back to 0.
     */
    private void loadBillInOutData() {
        Intent intent = getIntent();
        boolean sampleData = intent.getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        Date start = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        Date end = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        String memberId = intent.getStringExtra(EXTRA_MEMBER_ID);
        int inOutType = intent.getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        ArrayList<FormBillType> billInList = intent.getParcelableArrayListExtra(EXTRA_BILL_IN);
        ArrayList<FormBillType> billOutList = intent.getParcelableArrayListExtra(EXTRA_BILL_OUT);

        // Only the earlier load is disposed here, so the event bus subscription keeps following
        // change events.
        disposeLoad();
        BillDataSource dataSource = DataManager.getInstance().getBillDataSource();
        // Result handling matches loadBillTypeData: an empty list closes the screen, otherwise the
        // adapter gets the data with the sample flag.
        addLoadDisposable(dataSource.queryBillInOutCharges(asContext(), sampleData, userId, books, billInList, billOutList, start, end, memberId, inOutType)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> chargeItemData) throws Exception {
                        handleResult(chargeItemData);
                    }

                    public void handleResult(List<ChargeItemData> data) throws Exception {
                        if (data.size() == 0) {
                            finish();
                        } else {
                            adapter.setData(data, sampleData);
                            dismissLoading();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable error) throws Exception {
                        logger.d("updateBillTypeData failed!", error);
                        dismissLoading();
                    }
                }));
    }

    /**
     * Show type 2: charges of the single book stored by createIntentForBook over the date range,
     * filtered by inOutType.
     */
    private void loadMonthData() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        ArrayList<AccountBook> books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);

        Date start = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        Date end = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        int inOutType = intent.getIntExtra(EXTRA_IN_OUT_TYPE, 0);

        // Cancels a query still pending from an earlier call so its result cannot overwrite the
        // new one.
        disposeLoad();
        BillDataSource billDataSource = DataManager.getInstance().getBillDataSource();
        // books.get(0) relies on the one-item list built by createIntentForBook.
        addLoadDisposable(billDataSource.queryMonthCharges(this, userId, books.get(0), start, end, inOutType)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> chargeItemData) throws Exception {
                        handleResult(chargeItemData);
                    }

                    public void handleResult(List<ChargeItemData> data) {
                        if (data.size() == 0) {
                            finish();
                        } else {
                            // This path passes false as the sample flag, since createIntentForBook
                            // always stores false.
                            adapter.setData(data, false);
                            dismissLoading();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable error) {
                        logger.d("updateMonthData failed!", error);
                        dismissLoading();
                    }
                }));
    }

    /**
     * The field keeps the disposed handle until addLoadDisposable replaces it; disposing an RxJava
     * Disposable a second time has no further effect.
     */
    private void disposeLoad() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    /**
     * Stores the handle for the next disposeLoad and also passes it to addDisposable, the same way
     * the event bus subscription is registered.
     */
    private void addLoadDisposable(Disposable d) {
        loadDisposable = d;
        addDisposable(d);
    }

    /**
     * Shows the full selected book names in a popup below the books description view. pos is half
     * the width difference: a 300 px button and a 100 px description give 100, passed to the arrow
     * background, while the popup itself is shifted left by the full button width.
     */
    private void showBooksPopup() {
        TextView btn = (TextView) ViewFinder.findView(rootView, R.id.form_books);
        View target = ViewFinder.findView(rootView, R.id.form_books_desc);
        int vPadding = AppUtils.dpToPx(this, 4);
        int hPadding = AppUtils.dpToPx(this, 16);
        int radius = AppUtils.dpToPx(this, 4);
        int pos = (btn.getWidth() - target.getWidth()) / 2;
        TextView tv = new TextView(this);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(12);
        tv.setPadding(hPadding, vPadding, hPadding, vPadding);
        // Wrap content sizes the popup to its text; with a background drawable set and focusable
        // true, a touch outside closes it.
        PopupWindow popup = new PopupWindow(tv, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ArrowBackgroundDrawable(radius, 0xFF333333, pos, radius, 0xFF000000, 2));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        tv.setText("所选账本：" + btn.getText());
        popup.showAsDropDown(target, -btn.getWidth(), vPadding);
    }

    /**
     * Same popup for members, but pos is minus half the summed widths and serves both as the arrow
     * argument and as the horizontal offset: 300 px and 100 px give -200, so the popup sits 200 px
     * left of the description view.
     */
    private void showMembersPopup() {
        TextView members = (TextView) ViewFinder.findView(rootView, R.id.form_members);
        View target = ViewFinder.findView(rootView, R.id.form_members_desc);
        int vPadding = AppUtils.dpToPx(this, 4);
        int hPadding = AppUtils.dpToPx(this, 16);
        int radius = AppUtils.dpToPx(this, 4);
        int pos = -(members.getWidth() + target.getWidth()) / 2;
        TextView tv = new TextView(this);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(12);
        tv.setPadding(hPadding, vPadding, hPadding, vPadding);
        PopupWindow popup = new PopupWindow(tv, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ArrowBackgroundDrawable(radius, 0xFF333333, pos, radius, 0xFF000000, 2));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        tv.setText("所选成员：" + members.getText());
        popup.showAsDropDown(target, pos, vPadding);
    }
}
