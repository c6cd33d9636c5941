/*
 * Shows how one bill category's amounts change over time, as a curve and a grouped list, filtered
 * by the books, members and date range passed in the launch intent. onCreate reads the intent,
 * builds the views, fills the filter labels and then starts two loads: the earliest bill date,
 * which sets where the month picker begins and gates the custom-range picker, and the curve data
 * itself. The date range can come from the intent, the month picker or the custom-range result.
 * Each path writes startDate and endDate, calls updateCycleViews to clamp the cycle, and then
 * calls loadCurveData. Event-bus messages re-run the loads while the subscription lives.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BillFlowAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BillGroupUtils;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.ui.ArrowBackgroundDrawable;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.skin.core.SkinManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Form2CurveItemDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult matches to recognise the result of the custom date-range
     * picker.
     */
    private static final int REQUEST_DATE_RANGE = 34;//日期

    /**
     * These extra keys are written by getStartIntent and read back by parseIntent, so the two
     * methods must stay in step.
     */
    private static final String PARAM_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String PARAM_USER_ID = "PARAM_USER_ID";
    private static final String PARAM_BOOKS = "PARAM_BOOKS";
    private static final String PARAM_MEMBERS = "PARAM_MEMBERS";

    private static final String PARAM_START_DATE = "PARAM_START_DATE";
    private static final String PARAM_END_DATE = "PARAM_END_DATE";
    private static final String PARAM_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String PARAM_BILL_NAME = "PARAM_BILL_NAME";
    private static final String PARAM_BILL_COLOR = "PARAM_BILL_COLOR";

    /**
     * rootView holds the filter bar, the date controls and the totals. headerView holds the curve,
     * the cycle tabs and the sample mark, and it is handed to the adapter as the list header.
     */
    private View rootView;
    private View headerView;
    private BillFlowAdapter adapter;

    private boolean isSampleData;
    private String userId;
    /**
     * Null until loadFirstBillDate delivers a value, and it stays null when there are no bills.
     * Both date-range buttons ignore taps while it is null.
     */
    private Date firstBillDate;
    private Date startDate;
    private Date endDate;

    private ArrayList<AccountBook> books;
    private ArrayList<FormMember> members;

    /**
     * True while the range comes from the intent or the custom picker: the range title and delete
     * button are shown and the month picker is hidden. It becomes false once a month is picked or
     * the custom range is deleted.
     */
    private boolean isCustomDateRange = true;
    // 1 day, 2 week, 3 month, 4 year
    private int curveCycle = 4;

    /**
     * initFilterInfo gives billType 0 the first type label and any other value the second.
     */
    private int billType;
    private String billName;
    private int billColor;

    /**
     * Both start and end must be non-null because getTime is called on them. The dates travel as
     * epoch milliseconds, and the book and member lists travel as parcelable array lists.
     */
    public static Intent getStartIntent(Context context, boolean isSample, String userId,
                                        ArrayList<AccountBook> books, ArrayList<FormMember> members,
                                        Date start, Date end, int type, String name, int color) {
        Intent intent = new Intent(context, Form2CurveItemDetailActivity.class);
        intent.putExtra(PARAM_IS_SAMPLE_DATA, isSample);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_BOOKS, books);
        intent.putExtra(PARAM_MEMBERS, members);
        intent.putExtra(PARAM_START_DATE, start.getTime());
        intent.putExtra(PARAM_END_DATE, end.getTime());
        intent.putExtra(PARAM_BILL_TYPE, type);
        intent.putExtra(PARAM_BILL_NAME, name);
        intent.putExtra(PARAM_BILL_COLOR, color);
        return intent;
    }

    /**
     * Throws IllegalArgumentException when userId or billName is empty, so onCreate stops before
     * any view is built. Missing dates default to the current time. The book and member lists are
     * read without checks, and initFilterInfo iterates over both, so callers must pass them.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        isSampleData = intent.getBooleanExtra(PARAM_IS_SAMPLE_DATA, false);
        userId = intent.getStringExtra(PARAM_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("null userId");
        }
        books = intent.getParcelableArrayListExtra(PARAM_BOOKS);
        startDate = new Date(intent.getLongExtra(PARAM_START_DATE, System.currentTimeMillis()));
        endDate = new Date(intent.getLongExtra(PARAM_END_DATE, System.currentTimeMillis()));
        members = intent.getParcelableArrayListExtra(PARAM_MEMBERS);
        billType = intent.getIntExtra(PARAM_BILL_TYPE, 1);
        billName = intent.getStringExtra(PARAM_BILL_NAME);
        billColor = intent.getIntExtra(PARAM_BILL_COLOR, -230816);
        if (TextUtils.isEmpty(billName)) {
            throw new IllegalArgumentException("null billName");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2_curve_detail);

        // The order matters. initViews reads isSampleData, so parseIntent must run first.
        // initFilterInfo needs rootView and headerView from initViews. The two loads come last
        // because their callbacks write into those views.
        parseIntent();
        initViews();
        initFilterInfo();
        loadFirstBillDate();
        loadCurveData();

        // DataChangedEvent2 reloads both the earliest date and the curve, while BillChangedEvent
        // reloads only the curve. The subscription goes through addDisposable like the other
        // loads.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof DataChangedEvent2) {
                    loadFirstBillDate();
                    loadCurveData();
                } else if (o instanceof BillChangedEvent) {
                    loadCurveData();
                }
            }
        }));
    }

    private void loadFirstBillDate() {
        // The result, which may be empty, is stored in firstBillDate. The month picker then starts
        // at that date's year and month.
        addDisposable(DataManager.getInstance().getBillDataSource().queryEarliestDate(asContext(), isSampleData, userId, false)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> o) throws Exception {
                        Date date = o.orNull();
                        firstBillDate = date;
                        Calendar calendar = Calendar.getInstance();
                        // With no bills at all, the picker begins at a fixed month in 2015
                        // instead, while firstBillDate stays null.
                        if (date == null) {
                            calendar.set(2015, Calendar.DECEMBER, 1);
                        } else {
                            calendar.setTime(date);
                        }
                        FormMonthPickerView monthPicker = ViewFinder.findView(rootView, R.id.form_date_range);
                        monthPicker.setStartMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    }
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for REQUEST_DATE_RANGE are handled. That picker is launched only once
        // firstBillDate is non-null, so the fallback start read here is available. The views are
        // updated before loadCurveData so that the cycle is already clamped to the new range when
        // the query runs.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DATE_RANGE) {
                long start = data.getLongExtra("RESULT_START_DATE", firstBillDate.getTime());
                long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
                startDate = new Date(start);
                endDate = new Date(end);
                isCustomDateRange = true;
                updateDateRangeViews();
                updateCycleViews();
                loadCurveData();
            }
        }
        // super runs for every result, so other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView list = ViewFinder.findView(rootView, R.id.form_list);
        headerView = ViewFinder.findView(rootView, R.id.form_detail_header);
        // The header is detached from the RecyclerView's own children so it has no parent when the
        // adapter places it as its header, because Android will not add a view that already has a
        // parent.
        list.removeView(headerView);

        adapter = new BillFlowAdapter(this, headerView);
        list.setAdapter(adapter);

        // Every filter-bar control and cycle tab routes to onClick, which switches on the view id.
        ViewFinder.findView(rootView, R.id.form_books).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.form_members).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.form_date_range_del).setOnClickListener(this);

        ViewFinder.findView(headerView, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewFinder.findView(headerView, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewFinder.findView(headerView, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewFinder.findView(headerView, R.id.form_curve_cycle_year).setOnClickListener(this);

        // The sample-data mark appears only when sample data is being shown.
        View sampleDataMark = ViewFinder.findView(headerView, R.id.sample_data_mark);
        sampleDataMark.setVisibility(isSampleData ? View.VISIBLE : View.GONE);

        FormMonthPickerView monthPicker = ViewFinder.findView(rootView, R.id.form_date_range);
        // A year of -1 means the whole history, from firstBillDate to now. A month of -1 means the
        // whole year. Any other value selects one month, zero-based as in Calendar. For month
        // index 1 the start is the 1st; adding a month and subtracting a day gives the 28th or
        // 29th as the end. Time of day is left at the current time.
        monthPicker.setListener(new FormMonthPickerView.OnMonthPickedListener() {
            @Override
            public void onMonthPicked(int year, int month) {
                isCustomDateRange = false;
                EventTracker.trackEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
                Calendar c = Calendar.getInstance();
                if (year == -1) {
                    //历史
                    startDate = firstBillDate;
                    endDate = new Date(System.currentTimeMillis());
                } else if (month == -1) {
                    //年
                    c.set(year, Calendar.JANUARY, 1);
                    startDate = c.getTime();

                    c.add(Calendar.YEAR, 1);
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = c.getTime();
                } else {
                    //月
                    c.set(year, month, 1);
                    startDate = c.getTime();

                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = c.getTime();
                }

                // The cycle is clamped before the load so that the query receives a cycle that
                // fits the new range.
                updateCycleViews();
                loadCurveData();
            }
        });
    }

    private void initFilterInfo() {
        // Each list is joined with commas and the trailing comma is removed; an empty list leaves
        // the label blank.
        setTitle(billName);

        TextView books = ViewFinder.findView(rootView, R.id.form_books);
        StringBuilder booksSb = new StringBuilder();
        for (AccountBook book : this.books) {
            booksSb.append(book.getName()).append(',');
        }
        if (booksSb.length() > 0) {
            booksSb.deleteCharAt(booksSb.length() - 1);
        }
        books.setText(booksSb);

        TextView members = ViewFinder.findView(rootView, R.id.form_members);
        StringBuilder membersSb = new StringBuilder();
        for (FormMember member : this.members) {
            membersSb.append(member.name).append(',');
        }
        if (membersSb.length() > 0) {
            membersSb.deleteCharAt(membersSb.length() - 1);
        }
        members.setText(membersSb);

        String typeStr = billType == 0 ? "收入" : "支出";

        TextView headerMoney = ViewFinder.findView(headerView, R.id.form_header_money);
        headerMoney.setText(billName + typeStr);

        TextView headerPercent = ViewFinder.findView(headerView, R.id.form_header_percent);
        headerPercent.setText(billName + "占比");

        // The totals row reuses the header captions, so both always show the same wording.
        TextView totalPercentDesc = ViewFinder.findView(rootView, R.id.form_total_percent_desc);
        totalPercentDesc.setText(headerPercent.getText());

        TextView totalMoneyDesc = ViewFinder.findView(rootView, R.id.form_total_money_desc);
        totalMoneyDesc.setText(headerMoney.getText());

        // Clamps the default yearly cycle to the range from the intent, then shows the
        // custom-range title, since isCustomDateRange starts as true.
        updateCycleViews();
        updateDateRangeViews();
    }

    @Override
    public void onClick(View v) {
        // A cycle tab sets a value from 1 to 4, but updateCycleViews may lower it again before the
        // load. Both range controls open the picker with -1L as the end argument. Delete returns
        // to month-picker mode and clears its selection, while startDate and endDate keep their
        // values until a month is picked.
        switch (v.getId()) {
            case R.id.form_books:
                showBooksTip();
                break;
            case R.id.form_members:
                showMembersTip();
                break;
            case R.id.form_curve_cycle_day:
                curveCycle = 1;
                updateCycleViews();
                loadCurveData();
                break;
            case R.id.form_curve_cycle_week:
                curveCycle = 2;
                updateCycleViews();
                loadCurveData();
                break;
            case R.id.form_curve_cycle_month:
                curveCycle = 3;
                updateCycleViews();
                loadCurveData();
                break;
            case R.id.form_curve_cycle_year:
                curveCycle = 4;
                updateCycleViews();
                loadCurveData();
                break;
            case R.id.form_date_range_title: {
                if (firstBillDate == null) break;
                Intent intent = DataExportSegmentPickActivity
                        .getStartIntent(asContext(), firstBillDate.getTime(), -1L, "自定义时间", books, members);
                startActivityForResult(intent, REQUEST_DATE_RANGE);
            }
            break;
            case R.id.form_date_range_sel: {
                if (firstBillDate == null) break;
                EventTracker.trackEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                Intent intent = DataExportSegmentPickActivity
                        .getStartIntent(asContext(), firstBillDate.getTime(), -1L, "自定义时间", books, members);
                startActivityForResult(intent, REQUEST_DATE_RANGE);
            }
            break;
            case R.id.form_date_range_del:
                EventTracker.trackEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                isCustomDateRange = false;
                updateDateRangeViews();
                FormMonthPickerView monthPicker = ViewFinder.findView(rootView, R.id.form_date_range);
                monthPicker.resetSelection();
                break;
        }
    }

    private void showBooksTip() {
        TextView text = ViewFinder.findView(rootView, R.id.form_books);
        View textDesc = ViewFinder.findView(rootView, R.id.form_books_desc);

        int vPadding = AppUtils.dpToPx(this, 4.0F);
        int hPadding = AppUtils.dpToPx(this, 16.0F);
        int radius = AppUtils.dpToPx(this, 4.0F);
        // The popup hangs below the description label and shifts left by the value text's width.
        // xOff, half the width difference, goes to the background drawable. For example, text
        // 200px wide and label 80px wide give xOff 60.
        int xOff = (text.getWidth() - textDesc.getWidth()) / 2;

        TextView tip = new TextView(this);
        tip.setTextColor(0xffffffff);
        tip.setTextSize(12);
        tip.setPadding(hPadding, vPadding, hPadding, vPadding);

        PopupWindow popup = new PopupWindow(tip, WRAP_CONTENT, WRAP_CONTENT);
        popup.setBackgroundDrawable(new ArrowBackgroundDrawable(
                radius, 0xff333333, xOff, radius, 0xff000000, 2));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        tip.setText("所选账本：" + text.getText());
        popup.showAsDropDown(textDesc, -text.getWidth(), vPadding);
    }

    private void showMembersTip() {
        TextView text = ViewFinder.findView(rootView, R.id.form_members);
        View textDesc = ViewFinder.findView(rootView, R.id.form_members_desc);

        int vPadding = AppUtils.dpToPx(this, 4.0F);
        int hPadding = AppUtils.dpToPx(this, 16.0F);
        int radius = AppUtils.dpToPx(this, 4.0F);
        // Unlike the books tip, xOff here is also the popup's x offset. It is minus half the
        // summed widths, so 200px and 80px give -(280)/2 = -140.
        int xOff = -(text.getWidth() + textDesc.getWidth()) / 2;

        TextView tip = new TextView(this);
        tip.setTextColor(0xffffffff);
        tip.setTextSize(12);
        tip.setPadding(hPadding, vPadding, hPadding, vPadding);

        PopupWindow popup = new PopupWindow(tip, WRAP_CONTENT, WRAP_CONTENT);
        popup.setBackgroundDrawable(new ArrowBackgroundDrawable(
                radius, 0xff333333, xOff, radius, 0xff000000, 2));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        tip.setText("所选成员：" + text.getText());
        popup.showAsDropDown(textDesc, xOff, vPadding);
    }

    private void updateCycleViews() {
        // Both dates are needed. startDate can be null when "history" is picked before
        // firstBillDate arrives.
        if (startDate == null || endDate == null)
            return;

        TextView[] cycles = new TextView[]{
                ViewFinder.<TextView>findView(headerView, R.id.form_curve_cycle_day),
                ViewFinder.<TextView>findView(headerView, R.id.form_curve_cycle_week),
                ViewFinder.<TextView>findView(headerView, R.id.form_curve_cycle_month),
                ViewFinder.<TextView>findView(headerView, R.id.form_curve_cycle_year),
        };

        // widest cycle that still makes sense for the selected date range
        int maxCycle = 2;
        // The widest allowed cycle follows from the range. Different years allow 4, and the same
        // year with different months allows 3. Within one month, seven or more days allow 2, and
        // shorter spans are checked against the week boundary below.
        Calendar calStart = Calendar.getInstance();
        Calendar calEnd = Calendar.getInstance();
        calStart.setTime(startDate);
        calEnd.setTime(endDate);
        if (calStart.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR)) {
            maxCycle = 4;
        } else if (calStart.get(Calendar.MONTH) != calEnd.get(Calendar.MONTH)) {
            maxCycle = 3;
        } else {
            // Whole days come from integer division of the millisecond difference, so a span of
            // 6.9 days counts as 6.
            long dayCount = (calEnd.getTimeInMillis() - calStart.getTimeInMillis()) / 86400000L;
            if (dayCount < 7) {
                // Maps Calendar's Sunday=1 through Saturday=7 to Monday=0 through Sunday=6. If the
                // end weekday is not before the start weekday, the span stays inside one
                // Monday-to-Sunday week and only day is allowed. For example, Thursday maps to 3
                // and the next Tuesday to 1; since 1 is less than 3 the span crosses a week, so
                // weekly is allowed.
                int startWeekDay = (calStart.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                int endWeekDay = (calEnd.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if (endWeekDay >= startWeekDay) {
                    maxCycle = 1;
                } else {
                    maxCycle = 2;
                }
            }
        }

        // For example, with yearly selected (4) and a new range spanning two months of one year,
        // maxCycle is 3, so curveCycle drops to monthly. The header date caption then copies the
        // label of the tab at index curveCycle - 1.
        if (curveCycle > maxCycle)
            curveCycle = maxCycle;
        TextView headerDate = ViewFinder.findView(headerView, R.id.form_header_date);
        headerDate.setText(cycles[curveCycle - 1].getText());

        int colorThird = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_third");
        int colorPrimary = SkinManager.getInstance().getSkinResources().getColor("skin_color_text_primary");
        // Tabs below maxCycle are shown, but all of them are hidden when maxCycle is 1, since a
        // single tab offers no choice. The selected tab gets the third skin text color and the
        // rest get the primary color.
        for (int i = 0; i < cycles.length; i++) {
            cycles[i].setVisibility(i < maxCycle && maxCycle != 1 ? View.VISIBLE : View.GONE);
            cycles[i].setTextColor(i == curveCycle - 1 ? colorThird : colorPrimary);
        }
    }

    /**
     * Switches between month-picker mode and custom-range mode. The picker is made INVISIBLE
     * rather than GONE, so it keeps its space under the range title.
     */
    private void updateDateRangeViews() {
        if (!isCustomDateRange) {
            ViewFinder.findView(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            ViewFinder.findView(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);

            // In custom mode the title shows "start ~ end" in DateUtils' format, so both dates
            // must be set here.
            TextView start = ViewFinder.findView(rootView, R.id.form_date_range_title);
            DateFormat df = DateUtils.getDateFormat();
            start.setText(df.format(startDate) + " ~ " + df.format(endDate));
        }
    }

    /**
     * Fields are copied into locals first, so the query and the map step use the values current at
     * call time even if the user changes the cycle or range while it runs. The map step reads
     * billName and billColor from the fields.
     */
    private void loadCurveData() {
        final Date start = startDate;
        final Date end = endDate;
        final int cycle = curveCycle;
        String userId = this.userId;
        final boolean sampleData = this.isSampleData;
        ArrayList<AccountBook> books = this.books;
        ArrayList<FormMember> members = this.members;
        int billType = this.billType;
        String billName = this.billName;
        addDisposable(DataManager.getInstance().getBillDataSource().getSingleCurveBills(this, sampleData, userId, books, members, start, end, cycle, billType, billName)
                .map(new Function<BillGroupUtils, Optional<CurveDataBuilder.SingleCurveData>>() {
                    @Override
                    public Optional<CurveDataBuilder.SingleCurveData> apply(BillGroupUtils billGroupUtils) throws Exception {
                        // CurveDataBuilder turns the grouped bills into curve data; an empty
                        // Optional means there is nothing to draw.
                        return CurveDataBuilder.buildSingleCurveData(billGroupUtils, start, end, cycle,
                                Form2CurveItemDetailActivity.this.billName, billColor);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<CurveDataBuilder.SingleCurveData>>() {
                    @Override
                    public void accept(Optional<CurveDataBuilder.SingleCurveData> o) throws Exception {
                        // With no data, the totals show zero and the empty view replaces the list.
                        // The early return leaves the curve view holding its previous lines.
                        if (!o.isPresent()) {
                            TextView totalMoney = ViewFinder.findView(rootView, R.id.form_total_money);
                            TextView totalPercent = ViewFinder.findView(rootView, R.id.form_total_percent);
                            TextView maxMoney = ViewFinder.findView(rootView, R.id.form_max_money);
                            totalMoney.setText("0.00");
                            totalPercent.setText("0%");
                            maxMoney.setText("0.00");

                            ViewFinder.findView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                            ViewFinder.findView(rootView, R.id.form_list).setVisibility(View.GONE);
                            return;
                        }

                        ViewFinder.findView(rootView, R.id.empty_list).setVisibility(View.GONE);
                        ViewFinder.findView(rootView, R.id.form_list).setVisibility(View.VISIBLE);

                        FormCurveView2 curveView = ViewFinder.findView(headerView, R.id.form_curve_view);
                        CurveDataBuilder.SingleCurveData data = o.get();
                        // The curve gets legends, the points together with the period count, and
                        // the x labels. The adapter gets the grouped records along with the cycle
                        // and sample flag, which it uses for its rows.
                        curveView.setLineTypes(data.legends);
                        curveView.setLineDatas(data.points, data.periodCount);
                        curveView.setXAxis(data.xLabels);
                        adapter.setData(data.records, data.groupedItems, cycle, sampleData);

                        // Money and percent are summed over the records, and the maximum is the
                        // largest per-group maxMoney. Percents are fractions, so groups of 0.25
                        // and 0.125 give 0.375, shown as "37.5%".
                        double totalMoneyVal = 0;
                        double maxMoneyVal = 0;
                        float totalPercentVal = 0;
                        for (BillGroupUtils.BillGroup group : data.records) {
                            totalMoneyVal += group.money;
                            totalPercentVal += group.percent;
                            maxMoneyVal = Math.max(maxMoneyVal, group.maxMoney);
                        }

                        TextView totalMoney = ViewFinder.findView(rootView, R.id.form_total_money);
                        TextView totalPercent = ViewFinder.findView(rootView, R.id.form_total_percent);
                        TextView maxMoney = ViewFinder.findView(rootView, R.id.form_max_money);
                        totalMoney.setText(AppUtils.formatMoneyGrouped(totalMoneyVal));
                        totalPercent.setText(String.format(Locale.getDefault(), "%.1f%%", totalPercentVal * 100));
                        maxMoney.setText(AppUtils.formatMoneyGrouped(maxMoneyVal));
                    }
                }));
    }
}
