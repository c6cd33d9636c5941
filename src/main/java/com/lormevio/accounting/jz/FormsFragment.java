/*
 * Runs the report screen's chart area: a month pick or a custom date range decides which period is
 * charted, and a child pie or line fragment draws it. The state is four dates: firstChargeDate
 * (earliest charge, loaded from the repository), selectedDate (last month pick), and the custom
 * range start and end. computeChartType and getChartStartDate turn these into a cycle code and a
 * start date. showChart passes them to a new child fragment, and refreshChartData passes them to
 * the current child through ChartDataListener. App bus events reload the first charge date or
 * refresh the chart, and the range and chart kind are kept in the saved instance state.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.DateRangeChangedEvent;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormsFragment extends BaseStateFragment implements View.OnClickListener, FormMonthPickerView.OnMonthPickedListener {

    static final String KEY_CHARGE_START = "PARAM_CHARGE_START";
    static final String KEY_STATISTICS_CYCLE = "PARAM_STATISTICS_CYCLE";
    static final String KEY_DATE_RANGE_START = "PARAM_DATE_RANGE_START";
    static final String KEY_DATE_RANGE_END = "PARAM_DATE_RANGE_END";

    /**
     * Request code that onActivityResult matches before reading the picked date range.
     */
    static final int REQUEST_DATE_RANGE = 34;

    private View rootView;
    private Date firstChargeDate;
    private Date selectedDate;
    private Date dateRangeStart;
    private Date dateRangeEnd;

    /**
     * The child currently shown; refreshChartData updates it in place instead of replacing it.
     */
    private ChartDataListener chartFragment;

    private Logger logger = new Logger();

    /**
     * Chooses the pie or line child; kept across recreation under currentShowPieChart.
     */
    private boolean showPieChart = true;

    @Override
    protected int disposeRequests() {
        return R.layout.fragment_forms;
    }

    @Override
    protected void initContentView(View rootView, @Nullable Bundle savedInstanceState) {
        this.rootView = rootView;
        FormMonthPickerView picker = (FormMonthPickerView) ViewFinder.find(this.rootView, R.id.date_picker);
        picker.setListener(this);

        ViewFinder.find(this.rootView, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.find(this.rootView, R.id.date_range_sel).setOnClickListener(this);
        ViewFinder.find(this.rootView, R.id.date_range_del).setOnClickListener(this);

        refreshLayout();

        // getLong returns 0 for a missing key, so each > 0 check leaves a date null when it was
        // not saved.
        if (savedInstanceState != null) {
            long ts = savedInstanceState.getLong("mDateRangeStart");
            if (ts > 0)
                this.dateRangeStart = new Date(ts);
            ts = savedInstanceState.getLong("mDateRangeEnd");
            if (ts > 0)
                this.dateRangeEnd = new Date(ts);

            showPieChart = savedInstanceState.getBoolean("currentShowPieChart", true);

            ts = savedInstanceState.getLong("mFirstChargeDate");
            if (ts > 0)
                this.firstChargeDate = new Date(ts);
        }

        // loadFirstChargeDate sets a default first charge date right away when none was restored,
        // so showChart below does not get a null one.
        loadFirstChargeDate();
        updateDateRangeViews();
        showChart(showPieChart);

        // Bill events reload the first charge date whenever rootView is set. DataChangedEvent2,
        // AccountBookChangedEvent and BookActionEvent also need refresh true, type 1 or action 2
        // respectively. A book switch refreshes the chart only in pie mode.
        addDisposable(JZApp.getEBus().toObservable()
                .k(new Consumer<Object>() {
                    @Override
                    public void accept(Object eventObj) throws Exception {
                        if (eventObj instanceof BillChangedEvent) {
                            if (FormsFragment.this.rootView != null) {
                                loadFirstChargeDate();
                            }
                        } else if (eventObj instanceof DataChangedEvent2) {
                            if (FormsFragment.this.rootView != null && ((DataChangedEvent2) eventObj).refresh) {
                                loadFirstChargeDate();
                            }
                        } else if (eventObj instanceof AccountBookChangedEvent) {
                            if (FormsFragment.this.rootView != null && ((AccountBookChangedEvent) eventObj).type == 1) {
                                loadFirstChargeDate();
                            }
                        } else if (eventObj instanceof BookActionEvent) {
                            if (FormsFragment.this.rootView != null && ((BookActionEvent) eventObj).action == 2) {
                                loadFirstChargeDate();
                            }
                        } else if (eventObj instanceof DateRangeChangedEvent) {
                            refreshLayout();
                        } else if (eventObj instanceof BookSwitchEvent) {
                            if (showPieChart)
                                refreshChartData();
                        }
                    }
                }));
    }

    /**
     * On lazy load the child chart is rebuilt from the current state, not only refreshed.
     */
    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (rootView != null) {
            refreshLayout();
            showChart(showPieChart);
        }
    }

    private void refreshLayout() {
        if (rootView == null)
            return;
    }

    /**
     * selectedDate is not written here, so after recreation computeChartType sees it as null and
     * returns cycle 2 unless a saved custom range applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.dateRangeStart != null)
            outState.putLong("mDateRangeStart", this.dateRangeStart.getTime());

        if (this.dateRangeEnd != null)
            outState.putLong("mDateRangeEnd", this.dateRangeEnd.getTime());

        outState.putBoolean("currentShowPieChart", showPieChart);

        if (this.firstChargeDate != null)
            outState.putLong("mFirstChargeDate", this.firstChargeDate.getTime());
    }

    /**
     * Encodes the kind of pick in the day of month. (2020, 4) stores 3 May 2020, which later gives
     * cycle 0 and start 1 May 2020. (2020, -1) stores 2 January 2020, giving cycle 1 and start 1
     * January 2020. Year -1 stores day 1, giving cycle 2. Any custom range is dropped, and the
     * range views are redrawn only when one was active.
     */
    @Override
    public void onMonthPicked(int year, int month) {
        EventTracker.trackEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        Calendar calendar = Calendar.getInstance();
        if (year == -1) {
            calendar.set(0, 0, 1);
        } else if (month == -1) {
            calendar.set(year, 0, 2);
        } else {
            calendar.set(year, month, 3);
        }

        boolean changed = this.dateRangeEnd != null;
        selectedDate = calendar.getTime();
        dateRangeStart = null;
        dateRangeEnd = null;
        if (changed) {
            updateDateRangeViews();
        }
        refreshChartData();
    }

    /**
     * Shows one mode at a time. With both range ends set, the range title and delete button
     * replace the month picker and range selector, and the title shows both dates as yyyy-MM-dd ~
     * yyyy-MM-dd.
     */
    private void updateDateRangeViews() {
        if (dateRangeStart != null && dateRangeEnd != null) {
            ViewFinder.find(rootView, R.id.date_picker).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.date_range_del).setVisibility(View.VISIBLE);

            TextView dateText = (TextView) ViewFinder.find(rootView, R.id.date_range_title);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateText.setText(sdf.format(dateRangeStart) + " ~ " + sdf.format(dateRangeEnd));
        } else {
            ViewFinder.find(rootView, R.id.date_picker).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_range_del:
                EventTracker.trackEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                this.dateRangeEnd = null;
                this.dateRangeStart = null;
                updateDateRangeViews();
                refreshChartData();
                break;

            case R.id.date_range_sel: {
                // The selector starts a new pick only while no range start is set; the title is
                // visible only during an active range and opens the same picker to edit it.
                if (this.dateRangeStart == null) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                    Intent intent = DataExportSegmentPickActivity.getStartIntent(getContext(), firstChargeDate.getTime(), -1L, "自定义时间");
                    startActivityForResult(intent, REQUEST_DATE_RANGE);
                }
            }
            break;

            case R.id.date_range_title:
                Intent intent = DataExportSegmentPickActivity.getStartIntent(getContext(), firstChargeDate.getTime(), -1L, "自定义时间");
                startActivityForResult(intent, REQUEST_DATE_RANGE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DATE_RANGE) {
                // A missing start falls back to the first charge date and a missing end to now. A
                // value of 0 or below leaves that end null, and with either end null
                // computeChartType does not return the custom range cycle.
                long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
                long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());

                dateRangeStart = start > 0 ? new Date(start) : null;
                dateRangeEnd = end > 0 ? new Date(end) : null;
                updateDateRangeViews();
                refreshChartData();
            }
        }
        // super is called for every result, including those this fragment ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new pie or line child from the same arguments and records it as chartFragment. The
     * cast requires both child types to implement ChartDataListener, or it throws
     * ClassCastException. A failure in the fragment transaction is logged and not rethrown.
     */
    public void showChart(boolean isPieChart) {
        showPieChart = isPieChart;
        int cycle = computeChartType();
        Date chartDate = getChartStartDate(cycle);

        Fragment fragment = isPieChart ? FormsPieFragment.newInstance(firstChargeDate, chartDate, dateRangeEnd, cycle)
                : FormsLineFragment.newInstance(firstChargeDate, chartDate, dateRangeEnd, cycle);
        this.chartFragment = (ChartDataListener) fragment;
        try {
            getChildFragmentManager().beginTransaction().b(R.id.chart_container, fragment).k();
        } catch (Exception ex) {
            logger.d("change fragment failed!", ex);
        }
    }

    /**
     * Does nothing until showChart has created a child; otherwise recomputes cycle and start date
     * and passes them to the existing child.
     */
    private void refreshChartData() {
        if (this.chartFragment != null) {
            int cycle = computeChartType();
            Date chartDate = getChartStartDate(cycle);
            chartFragment.updateChartData(firstChargeDate, chartDate, dateRangeEnd, cycle);
        }
    }

    /**
     * Returns 3 for a custom range with both ends set. Otherwise it returns the cycle encoded in
     * selectedDate: 1 for a whole year, 0 for one month, and 2 when no year was picked or nothing
     * is picked yet.
     */
    private int computeChartType() {
        int cycle = 2;
        if (this.dateRangeStart != null && this.dateRangeEnd != null) {
            cycle = 3;
        } else if (selectedDate != null) {
            // onMonthPicked stores the kind of pick in the day of month: 1 = no year, 2 = whole year, 3 = one month
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (day != 1)
                cycle = day == 2 ? 1 : 0;
        }
        return cycle;
    }

    /**
     * Cycle 3 starts at the range start, and cycle 2 at selectedDate, which may be null. Cycles 0
     * and 1 move selectedDate to day 1 of its month; computeChartType returns those cycles only
     * when selectedDate is set.
     */
    private Date getChartStartDate(int cycle) {
        Date chartDate;
        if (cycle == 3) {
            chartDate = this.dateRangeStart;
        } else if (cycle == 2) {
            chartDate = selectedDate;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            chartDate = calendar.getTime();
        }
        return chartDate;
    }

    /**
     * When no date is known yet, 1 December 2015 (Calendar month 11) is set at once so callers
     * have a non-null value before the query completes.
     */
    private void loadFirstChargeDate() {
        if (firstChargeDate == null) {
            Calendar c = Calendar.getInstance();
            c.set(2015, 11, 1);
            firstChargeDate = c.getTime();
        }

        String userId = JZApp.getCurrentUser().getUserId();
        String booksInfo = JZApp.getCurrentUser().getBooksType().getBooksId();
        ChargeRepository repository = DataManager.getInstance().getChargeRepository();
        // Shared books use the book-only query and personal books use the user-and-book query;
        // both give an Optional date.
        addDisposable((JZApp.getCurrentUser().getUserExtra().isShareBook()
                ? repository.getShareBookFirstChargeDate(getContext(), booksInfo, null)
                : repository.getFirstChargeDate(getContext(), userId, booksInfo))
                .a(JZApp.workerSThreadChange())
                .e(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> date) throws Exception {
                        // With no charge recorded, today is used, so the picker starts at the
                        // current month.
                        Date first;
                        if (date.isPresent()) {
                            first = date.get();
                        } else {
                            first = new Date();
                        }
                        firstChargeDate = first;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(first);
                        FormMonthPickerView picker = (FormMonthPickerView) ViewFinder.find(rootView, R.id.date_picker);
                        picker.setStartMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        if (computeChartType() == 3) {
                            refreshChartData();
                        }
                    }
                }));
    }

    /**
     * showChart casts each child chart to this type, which lets refreshChartData send new dates
     * and a cycle without replacing the fragment.
     */
    interface ChartDataListener {
        void updateChartData(Date firstChargeDate, Date selectedDate, Date customEnd, int cycle);
    }
}
