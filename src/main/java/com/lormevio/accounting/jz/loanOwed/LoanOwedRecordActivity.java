/*
 * Shows the loan or owed records of one fund account in two pager tabs, unsettled and settled, and
 * lets the user add records, switch tabs or delete the whole account. The last character of the
 * fund account id decides the mode: '5' gives loans and anything else owed. Records load in pages
 * through the loan/owed service into the pager adapter. LoanEvent bus messages patch or reload the
 * loaded pages and refresh the totals. Ads are requested only after the first unsettled page
 * arrives, and adFlags keeps each ad slot from being requested again after it has loaded.
 */
package com.lormevio.accounting.jz.loanOwed;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.BaseActivity;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdActions;
import com.belnorex.yyad.AdView;
import com.lormevio.accounting.adapter.LoanOwedPagerAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.data.LoanOwedItem;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.DeleteSuccessDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class LoanOwedRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Default number of rows fetched per page; a short page (fewer than this) tells the adapter
     * there is nothing more to load.
     */
    private static final int PAGE_SIZE = 20;

    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Tab index doubles as the pager position and as the tab argument passed to the record query.
     */
    public static final int TAB_UNSETTLED = 0;
    public static final int TAB_SETTLED = 1;

    // bit 0: list top ad loaded, bit 1: empty-page ad loaded, bit 2: list item ad loaded
    private int adFlags = 0;

    // 0 = loan, 1 = owed
    private int recordType;

    @Retention(RetentionPolicy.SOURCE)
    public @interface TabType {

    }

    /**
     * Root view used for every later ViewUtils lookup of the tab labels, indicator and top ad.
     */
    private View containerView;

    private ViewPager pager;
    private LoanOwedPagerAdapter adapter;

    /**
     * Read once in onCreate; isLoan, loadTotals and the add screen all depend on its last
     * character.
     */
    private String fundAccountId;

    /**
     * Only set inside deleteAccount's flatMap, so the success handler can put the deleted account
     * in the AccountChangeEvent.
     */
    private FundAccount fundAccount;

    /**
     * The extra carries the fund account id; its last character later selects loan or owed mode.
     */
    public static Intent newIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, LoanOwedRecordActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_record);
        fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        // initViews must run first because it builds the adapter that loadRecords and loadTotals
        // write into. The loadPage call then fetches the first PAGE_SIZE unsettled rows (tab 0,
        // offset 0).
        initViews();
        loadPage(0, 0);
        loadTotals();
        // Each LoanEvent is routed to onRecordChanged so this screen follows edits made in other
        // screens. The subscription is handed to addDisposable like every other request here.
        addDisposable(JZApp.getEBus()
                .toObservable(LoanEvent.class)
                .subscribe(new Consumer<LoanEvent>() {
                    @Override
                    public void accept(LoanEvent event) throws Exception {
                        onRecordChanged(event.loanOwed, event.type);
                    }
                })
        );
    }

    /**
     * Refreshes the adapter after a record changes, keeping the rows already loaded instead of
     * going back to page one. For type 0 it reloads the record's tab from offset 0 with one more
     * row than is shown, so with 40 unsettled rows loaded it asks for 41. For type 1, an ended
     * record is dropped from the unsettled tab and the settled tab is reloaded the same way;
     * otherwise the unsettled first page is reloaded. Type 2 removes the id from both tabs. Totals
     * are reloaded in every case.
     */
    private void onRecordChanged(@NonNull LoanOwed loanOwed, int eventType) {
        String loanId;
        int tabType;
        if (loanOwed != null) {
            loanId = loanOwed.getLoanId();
            if (eventType == 0) {
                tabType = loanOwed.getIsEnd() == 0 ? TAB_UNSETTLED : TAB_SETTLED;
                loadRecords(tabType, 0, adapter.getPageItemCount(tabType) + 1);
            } else if (eventType == 1) {
                if (loanOwed.getIsEnd() == 1) {
                    if (adapter.containsLoan(TAB_UNSETTLED, loanId)) {
                        adapter.removeLoan(TAB_UNSETTLED, loanId);
                    }
                    tabType = TAB_SETTLED;
                    loadRecords(tabType, 0, adapter.getPageItemCount(tabType) + 1);
                } else {
                    loadPage(TAB_UNSETTLED, 0);
                }
            } else if (eventType == 2) {
                adapter.removeLoan(TAB_UNSETTLED, loanId);
                adapter.removeLoan(TAB_SETTLED, loanId);
            }
        } else {
            // With no record given, both tabs are reloaded at their current row counts.
            loadRecords(TAB_UNSETTLED, 0, adapter.getPageItemCount(TAB_UNSETTLED));
            loadRecords(TAB_SETTLED, 0, adapter.getPageItemCount(TAB_SETTLED));
        }
        loadTotals();
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title and recordType must be set before the adapter below is built, since the
        // adapter receives recordType at construction. If the id ends in neither '5' nor '6', the
        // title stays unchanged and recordType stays 0.
        if (isLoan()) {
            toolbar.setTitle("借出款");
            recordType = 0;
        } else {
            final int length = fundAccountId.length();
            final char c = fundAccountId.charAt(length - 1);
            if (c == '6') {//欠款
                toolbar.setTitle("欠款");
                recordType = 1;
            }
        }
        pager = (ViewPager) findViewById(R.id.pager);
        findViewById(R.id.add_loan_owed).setOnClickListener(this);
        findViewById(R.id.jieqing_no).setOnClickListener(this);
        findViewById(R.id.jieqing_yes).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        // The listener forwards the adapter's page index and offset to loadPage, which reads the
        // index as the tab.
        adapter = new LoanOwedPagerAdapter(getContext(), recordType, new LoanOwedPagerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int type, int page, int offset) {
                loadPage(page, offset);
            }
        });
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A tab is fetched only on its first visit; returning to a tab that already has
                // items reuses them.
                if (!adapter.hasItems(position)) {
                    loadPage(position, 0);
                }
                updateTabStyle(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the add screen with the same fund account id. It then logs an analytics event
            // whose id and label depend on loan or owed mode.
            case R.id.add_loan_owed: {
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
                startActivity(intent);
                Context context;
                String eventId, eventLabel;
                if (isLoan()) {
                    context = JZApp.getAppContext();
                    eventId = "add_loan";
                    eventLabel = "添加借出款";
                } else {
                    context = JZApp.getAppContext();
                    eventId = "add_owed";
                    eventLabel = "添加欠款";
                }
                EventTracker.onEvent(context, eventId, eventLabel);
            }
            break;
            case R.id.jieqing_no: {
                pager.setCurrentItem(TAB_UNSETTLED);
            }
            break;
            case R.id.jieqing_yes: {
                pager.setCurrentItem(TAB_SETTLED);
            }
            break;
            case R.id.btn_delete: {
                checkAndDelete();
            }
            break;
        }
    }

    /**
     * Loan mode is taken from the last character of the id alone; an empty id would throw here and
     * in initViews.
     */
    private boolean isLoan() {
        final int length = fundAccountId.length();
        char c = fundAccountId.charAt(length - 1);
        return c == '5';//借出款
    }

    /**
     * Deletion is only offered when the user has more than one fund account. A single account, a
     * null list or a failed query each end in a toast instead of the confirm dialog.
     */
    private void checkAndDelete() {
        addDisposable(DataManager
                .getInstance()
                .getFundAccountService()
                .getFundAccounts(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccountList) throws Exception {
                        if (fundAccountList != null && fundAccountList.size() > 1) {//至少保留一个资金账户
                            showDeleteConfirm();
                        } else {
                            showToast("至少保留一个资金");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                })
        );
    }

    /**
     * Only the positive button starts deletion, and it always passes true, so a successful delete
     * also posts AccountChangedEvent.
     */
    private void showDeleteConfirm() {
        new ConfirmDialog2(getContext())
                .setMessage("确认删除该资金账户吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount(true);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Looks up the account by id, unwraps the Optional, and deletes it. An absent account becomes
     * a NoDataException, which reaches the error consumer and shows the failure toast, just as a
     * failed delete does.
     */
    private void deleteAccount(final boolean postAccountChanged) {
        final String userId = JZApp.getCurrentUser().getUserId();
        addDisposable(DataManager.getInstance()
                .getFundAccountService()
                .getFundAccount(getApplicationContext(), userId, fundAccountId)
                .map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> result) throws Exception {
                        if (result.isPresent()) {
                            return result.get();
                        }
                        throw new NoDataException();
                    }
                })
                .flatMap(new Function<FundAccount, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(FundAccount account) {
                        fundAccount = account;
                        return DataManager.getInstance().getFundAccountService().deleteFundAccount(getContext(), account);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A returned count of 0 shows nothing and leaves the screen open. A
                        // positive count posts the change event with code 2, requests a delayed
                        // sync, and shows the success dialog. Closing that dialog sets RESULT_OK
                        // and finishes the activity.
                        if (integer > 0) {
                            ToastUtil.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 2));
                            if (postAccountChanged) {
                                JZApp.getEBus().post(new AccountChangedEvent(JZApp.getCurrentUser()));
                            }
                            JZApp.doDelaySync();
                            Dialog dialog = new DeleteSuccessDialog(getContext(), 0);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtil.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
        );
    }

    /**
     * Fetches count rows of one tab starting at offset and hands them to the adapter. offset > 0
     * marks the rows as an appended page, and a full result (items.size() >= count) marks that
     * more may exist. For example, count 20 with 13 rows returned ends paging for that tab.
     */
    private void loadRecords(final int tab, final int offset, final int count) {
        final String userId = JZApp.getCurrentUser().getUserId();
        addDisposable(DataManager.getInstance()
                .getLoanOwedService()
                .getLoanOwedRecords(LoanOwedRecordActivity.this,
                        userId,
                        fundAccountId,
                        tab,
                        count,
                        offset)
                .compose(JZApp.<List<LoanOwedItem>>workerSThreadChange())
                .subscribe(new Consumer<List<LoanOwedItem>>() {
                    @Override
                    public void accept(List<LoanOwedItem> items) {
                        adapter.updatePage(items,
                                tab, offset > 0, items.size() >= count);
                        // Ads depend only on the first unsettled page: rows present request the
                        // list ads, and no rows request the empty-page ad.
                        if (tab == TAB_UNSETTLED && offset == 0) {
                            loadAds(items.size() > 0);
                        }
                    }
                }));
    }

    /**
     * Thin wrapper that fixes the row count at PAGE_SIZE for normal paging.
     */
    private void loadPage(int tabType, int offset) {
        loadRecords(tabType, offset, PAGE_SIZE);

    }

    private void loadTotals() {
        final String userId = JZApp.getCurrentUser().getUserId();
        // The type string repeats the same last-character test as isLoan, so totals match the
        // records shown.
        final String type = isLoan() ? "5" : "6";
        addDisposable(DataManager.getInstance()
                .getLoanOwedService()
                .getLoanOwedTotals(this, userId, fundAccountId, type)
                .compose(JZApp.<Double[]>workerSThreadChange())
                .subscribe(new Consumer<Double[]>() {
                    @Override
                    public void accept(Double[] doubles) throws Exception {
                        // The totals array is wrapped as a list and passed to the adapter
                        // unchanged.
                        adapter.updateTotals(Arrays.asList(doubles));
                    }
                })
        );
    }

    /**
     * Styles the two tab labels, slides the indicator and logs the tab switch. The selected label
     * gets the third text color and the other gets the primary color.
     */
    private void updateTabStyle(int selectedTab) {
        final int colorGray = AppUtils.getColor(this, R.color.skin_color_text_third);
        final int colorBlack = AppUtils.getColor(this, R.color.skin_color_text_primary);
        TextView jieqingNo = (TextView) ViewUtils.findView(containerView, R.id.jieqing_no);
        TextView jieqingYes = (TextView) ViewUtils.findView(containerView, R.id.jieqing_yes);
        final View indicator = ViewUtils.findView(containerView, R.id.title_indicator);
        jieqingNo.setTextColor(selectedTab == TAB_UNSETTLED ? colorGray : colorBlack);
        jieqingYes.setTextColor(selectedTab == TAB_SETTLED ? colorGray : colorBlack);
        // The indicator moves right by the width of the unsettled label when the settled tab is
        // chosen, and back to 0 otherwise. Before layout that width is 0, so the indicator would
        // not move.
        int distanceX = jieqingNo.getWidth();
        if (selectedTab == TAB_SETTLED) {
            distanceX = jieqingNo.getWidth();
        } else if (selectedTab == TAB_UNSETTLED) {
            distanceX = 0;
        }
        indicator.animate().translationX(distanceX).start();
        Context context;
        String eventId, eventLabel;
        // The event id depends on both the tab and recordType, while the label depends only on the
        // tab.
        if (selectedTab == TAB_UNSETTLED) {
            if (recordType == 0) {
                context = JZApp.getAppContext();
                eventId = "loan_tab_no_end";
            } else {
                context = JZApp.getAppContext();
                eventId = "owed_tab_no_end";
            }
            eventLabel = "借出款-未结清";
        } else {
            if (recordType == 0) {
                context = JZApp.getAppContext();
                eventId = "loan_tab_end";
            } else {
                context = JZApp.getAppContext();
                eventId = "owed_tab_end";
            }
            eventLabel = "借出款-已结清";
        }
        EventTracker.onEvent(context, eventId, eventLabel);
    }

    /**
     * Requests each ad slot at most until it succeeds: a bit in adFlags is set only inside a
     * success callback, so a failed or still-pending request leaves the slot eligible on the next
     * first-page load.
     */
    private void loadAds(boolean hasRecord) {
        final AdView topView = (AdView) ViewUtils.findView(containerView, R.id.ad_loan_owed_top);
        if (hasRecord) {
            // Bit 0 guards the top banner; on success the banner view is filled and the bit is
            // set.
            if ((adFlags & 0x1) == 0) {
                final String key = isLoan() ? "listing_loan_top" : "listing_debt_top";
                addDisposable(AdActions.requestAds(key)
                        .compose(JZApp.workerIOThreadChange())
                        .subscribe(new Consumer<Optional>() {
                            @Override
                            public void accept(Optional listResult) throws Exception {
                                topView.updateData((List) listResult.orNull(), key);
                                adFlags |= (1);
                            }
                        })

                );
            }
            // Bit 2 (mask 0x4) guards the ads placed among the list items, which go to the
            // adapter.
            if ((adFlags & 0x4) == 0) {
                final String key = isLoan() ? "listing_loan_list" : "listing_debt_list";
                addDisposable(AdActions.requestAds(key)
                        .compose(JZApp.workerIOThreadChange())
                        .subscribe(new Consumer<Optional>() {
                            @Override
                            public void accept(Optional listResult) throws Exception {
                                adapter.setAdData((List) listResult.orNull(), key);
                                adFlags |= (1 << 2);
                            }
                        }));
            }
        } else {
            // Shift binds tighter than &, so this reads bit 1. For example, adFlags 5 (binary 101)
            // gives 0 here, so the empty-page ad is still requested.
            if ((adFlags >> 1 & 0x1) == 0) {
                final String key = isLoan() ? "homepage_loan" : "homepage_debt";
                addDisposable(AdActions.requestAds(key)
                        .compose(JZApp.workerIOThreadChange())
                        .subscribe(new Consumer<Optional>() {
                            @Override
                            public void accept(Optional listResult) throws Exception {
                                adapter.setAdDataAndRefresh((List) listResult.orNull(), key);
                                adFlags |= (1 << 1);
                            }
                        })
                );
                // The top banner is hidden as soon as the empty-page ad request starts. This
                // happens only while bit 1 is unset, so later empty loads after a successful
                // empty-page ad leave the banner's visibility alone.
                topView.setVisibility(View.GONE);
            }

        }
    }
}
