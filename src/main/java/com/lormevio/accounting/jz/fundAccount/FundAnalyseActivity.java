/*
 * Shows how the user's net assets, assets and liabilities change over time, as a curve plus a
 * list, grouped by day, week, month or year over a chosen date range. onCreate builds the views
 * and calls loadStartDate, whose earliest-record date moves the month picker. The picker's
 * listener, or a custom range that the picker activity returns through onActivityResult, sets the
 * shared startDate, endDate and cycleType fields. After each change, updateCycleTabs may lower
 * cycleType to fit the range; then loadFundData queries the records, buildFundData turns them into
 * curve points, and the subscriber feeds the adapter and the curve. A per-cycle zoom choice kept
 * in scaleMask sets the curve's scale factor and the toggle button's look.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAnalyseAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.FundRecord;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FundCurveView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.skin.core.SkinManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FundAnalyseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that links the startActivityForResult calls for the custom range picker to the
     * branch in onActivityResult that reads its result.
     */
    private static final int REQUEST_DATE_RANGE = 0x22;

    /**
     * Chosen bucket size for the curve and list. updateCycleTabs lowers it when the date range is
     * too short for that bucket, so it can differ from the tab last tapped.
     */
    private int cycleType = 1; //1-天 2-周 3-月 4-年

    /**
     * Fallback start of the whole range. loadStartDate replaces it with the user's earliest record
     * date, or today when there is none, and onActivityResult uses it when the picker returns no
     * start.
     */
    private Date defaultStartDate = new Date(1451577600000L);
    /**
     * True only while a range chosen in the picker activity is shown; updateDateRangeViews uses it
     * to decide which date-range controls are visible.
     */
    private boolean isCustomRange = false;
    private Date startDate = defaultStartDate;
    private Date endDate = new Date();

    /**
     * Handle of the running fund query, kept so the next loadFundData can dispose it before
     * starting another.
     */
    private Disposable requestDisposable;

    private FundAnalyseAdapter adapter;
    private View headerView;
    private View rootView;

    /**
     * One bit per cycle type, bit n for cycleType n, recording whether that cycle's curve is
     * zoomed. For example, zooming the month cycle sets bit 3 (value 8) and leaves the day cycle's
     * setting untouched.
     */
    private int scaleMask = 0;

    /**
     * Carries the raw records for the list and the curve points built from them, from the map step
     * of loadFundData to its subscriber.
     */
    private static class FundAnalyseData {
        private List<FundRecord> records;
        private List<FundCurveView.LineData> points;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_analyse);
        // The views must exist before loadStartDate runs, because its result moves the month
        // picker, and the picker's listener loads the first data set.
        initViews();

        loadStartDate();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        rootView = findViewById(R.id.rootView);
        headerView = ViewFinder.findView(rootView, R.id.fund_list_header);
        RecyclerView rvFund = ViewFinder.findView(rootView, R.id.fund_list);

        // The header is declared inside the RecyclerView in the layout; it is detached here and
        // handed to the adapter so it scrolls as the list's header.
        rvFund.removeView(headerView);

        adapter = new FundAnalyseAdapter(this, headerView);
        rvFund.setAdapter(adapter);

        FundCurveView view = ViewFinder.findView(headerView, R.id.fund_curve_view);
        view.setListener(new FundCurveView.CurveListener() {
            // Last list passed to onLinesChanged, kept so onPointChanged can fill the legend for
            // the touched point. It is null until the curve first reports its lines.
            List<FundCurveView.LineType> lineTypes;

            @Override
            public void onPointChanged(int pos, FundCurveView.LineData data) {
                updateLegendViews(pos, lineTypes, data);
            }

            @Override
            public void onLinesChanged(List<FundCurveView.LineType> lineTypes) {
                this.lineTypes = lineTypes;

                View[] legendViews = new View[]{
                        ViewFinder.findView(headerView, R.id.fund_type_style_1),
                        ViewFinder.findView(headerView, R.id.fund_type_style_2),
                        ViewFinder.findView(headerView, R.id.fund_type_style_3)
                };

                // Only the legend layout whose number equals the count of reported line types is
                // shown; for example, two types show only fund_type_style_2.
                int selectedCount = lineTypes.size();
                for (int i = 1; i <= legendViews.length; ++i) {
                    legendViews[i - 1].setVisibility(i == selectedCount ? View.VISIBLE : View.GONE);
                }

                TextView[] titles = new TextView[]{
                        (TextView) ViewFinder.findView(headerView, R.id.fund_list_title_1),
                        (TextView) ViewFinder.findView(headerView, R.id.fund_list_title_2),
                        (TextView) ViewFinder.findView(headerView, R.id.fund_list_title_3)
                };

                // Fills the column titles from the right: walking the list backwards, each
                // selected type takes the rightmost free title, and leftover titles on the left
                // become INVISIBLE so the columns keep their places. For example, with net assets
                // and assets selected and liabilities not, titles 3 and 2 get assets and net
                // assets, and title 1 is hidden.
                int start = titles.length - 1;
                for (int i = lineTypes.size() - 1; i >= 0; --i) {
                    FundCurveView.LineType type = lineTypes.get(i);
                    if (type.isSelected()) {
                        titles[start].setVisibility(View.VISIBLE);
                        titles[start].setText(type.name);
                        --start;
                    }
                }
                for (int i = 0; i <= start; ++i) {
                    titles[i].setVisibility(View.INVISIBLE);
                }

                adapter.setCurveItems(lineTypes);
            }
        });

        // The three line names also serve as keys into each point's value map built in
        // buildFundData and read in updateLegendViews, so all three places must match.
        List<FundCurveView.LineType> lineTypes = new ArrayList<>(3);
        lineTypes.add(new FundCurveView.LineType(true, "净资产", 0xFFEE4F4F, true, "fund_analyse_jingzichan"));
        lineTypes.add(new FundCurveView.LineType(true, "资产", 0xFF8A37E8, false, "fund_analyse_zichan"));
        lineTypes.add(new FundCurveView.LineType(false, "负债", 0xFF059B5E, false, "fund_analyse_fuzhai"));

        view.setLineTypes(lineTypes);

        ViewFinder.findView(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewFinder.findView(rootView, R.id.form_date_range_del).setOnClickListener(this);

        ViewFinder.findView(headerView, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewFinder.findView(headerView, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewFinder.findView(headerView, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewFinder.findView(headerView, R.id.form_curve_cycle_year).setOnClickListener(this);

        ViewFinder.findView(headerView, R.id.fund_curve_scale).setOnClickListener(this);

        FormMonthPickerView pickerView = ViewFinder.findView(rootView, R.id.form_date_range);
        pickerView.setDefaultPos(-2);
        // Picking on the month strip drops any custom range and rebuilds start, end and cycle from
        // the pick.
        pickerView.setListener(new FormMonthPickerView.OnMonthPickedListener() {

            @Override
            public void onMonthPicked(int year, int month) {
                isCustomRange = false;
                EventTracker.trackEvent(JZApp.getAppContext(), "fund_analyse_date_picked", "移动时间轴");

                Calendar calendar = Calendar.getInstance();
                // year -1 means the whole span from defaultStartDate to now, shown by month. month
                // -1 means a whole year, also by month. Otherwise a single month is shown by day.
                if (year == -1) {
                    startDate = defaultStartDate;
                    endDate = new Date();
                    cycleType = 3;
                } else if (month == -1) {
                    // For a year: start on the first of January, then go one year ahead and one
                    // day back to reach the thirty-first of December of the same year.
                    calendar.set(year, 0, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = calendar.getTime();
                    cycleType = 3;
                } else {
                    // Month is zero-based here. For example, month 1 gives the first of February,
                    // and one month on and one day back gives the last day of February.
                    calendar.set(year, month, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = calendar.getTime();
                    cycleType = 1;
                }

                // Tabs are updated first so any clamping of cycleType is in place before the query
                // reads it.
                updateCycleTabs();
                loadFundData();
            }
        });

    }

    /**
     * Fills the legend layout that matches the line count with the values of the point at index.
     * With one line it shows name, amount and the change against the point at index + 1; with two,
     * both names and amounts; with three, a fixed net-assets figure plus liabilities and assets.
     * It does nothing until lines are known.
     */
    private void updateLegendViews(int index, List<FundCurveView.LineType> lineTypes, FundCurveView.LineData lineData) {
        if (lineTypes == null || lineTypes.size() == 0) {
            return;
        }

        switch (lineTypes.size()) {
            case 1: {
                FundCurveView.LineType lineType = lineTypes.get(0);
                TextView tvTitle = ViewFinder.findView(headerView, R.id.fund_type_style_1_type);
                TextView tvMoney = ViewFinder.findView(headerView, R.id.fund_type_style_1_money);
                TextView tvCompare = ViewFinder.findView(headerView, R.id.fund_type_style_1_compare);

                tvTitle.setText(lineType.name);
                tvMoney.setText(AppUtils.formatMoneyGrouped(lineData.getValues().get(lineType.name)));

                FundCurveView curveView = ViewFinder.findView(headerView, R.id.fund_curve_view);
                // The comparison partner is the following point in the curve's data; when there is
                // none, the comparison text is cleared.
                FundCurveView.LineData nextData = curveView.getLineData(index + 1);
                if (nextData == null) {
                    tvCompare.setText(null);
                } else {
                    double value = lineData.getValues().get(lineType.name);
                    double nextValue = nextData.getValues().get(lineType.name);

                    String fmtString;
                    // Week labels are date ranges, so in the comparison text they are set inside
                    // brackets.
                    if (cycleType == 2) {
                        fmtString = "比【%s】：%s%.2f%%";
                    } else {
                        fmtString = "比%s：%s%.2f%%";
                    }

                    // A zero on either side gives no percentage, which also avoids dividing by
                    // zero.
                    if (value == 0 || nextValue == 0) {
                        tvCompare.setText(null);
                    } else if (nextValue < 0) {
                        float per = (float) ((1 - value / nextValue) * 100);
                        tvCompare.setText(String.format(Locale.getDefault(), fmtString,
                                nextData.getTopLabel(), per >= 0 ? "+" : "", per));
                    } else {
                        // With a positive base this is the plain ratio change: 120 against 100
                        // gives (1.2 - 1) * 100 = +20.00%. A drop to 80 gives -20.00%, and the
                        // minus sign comes from the number itself.
                        float per = (float) ((value / nextValue - 1) * 100);
                        tvCompare.setText(String.format(Locale.getDefault(), fmtString,
                                nextData.getTopLabel(), per >= 0 ? "+" : "", per));
                    }
                }

                break;
            }
            case 2: {
                FundCurveView.LineType lineType1 = lineTypes.get(0);
                FundCurveView.LineType lineType2 = lineTypes.get(1);

                TextView tvType1 = ViewFinder.findView(headerView, R.id.fund_type_style_2_type1);
                TextView tvMoney1 = ViewFinder.findView(headerView, R.id.fund_type_style_2_money1);
                TextView tvType2 = ViewFinder.findView(headerView, R.id.fund_type_style_2_type2);
                TextView tvMoney2 = ViewFinder.findView(headerView, R.id.fund_type_style_2_money2);

                tvType1.setText(lineType1.name);
                tvMoney1.setText(AppUtils.formatMoneyGrouped(lineData.getValues().get(lineType1.name)));

                tvType2.setText(lineType2.name);
                tvMoney2.setText(AppUtils.formatMoneyGrouped(lineData.getValues().get(lineType2.name)));

                break;
            }
            case 3: {
                TextView tvType1 = ViewFinder.findView(headerView, R.id.fund_type_style_3_type1);
                TextView tvMoney1 = ViewFinder.findView(headerView, R.id.fund_type_style_3_money1);
                TextView tvType2 = ViewFinder.findView(headerView, R.id.fund_type_style_3_type2);
                TextView tvType3 = ViewFinder.findView(headerView, R.id.fund_type_style_3_type3);

                // With all three lines shown the layout is fixed: net assets is the large figure,
                // and liabilities and assets each share a line with their amount.
                tvType1.setText("净资产");
                tvMoney1.setText(AppUtils.formatMoneyGrouped(lineData.getValues().get("净资产")));

                tvType2.setText("负债  " + AppUtils.formatMoneyGrouped(lineData.getValues().get("负债")));
                tvType3.setText("资产  " + AppUtils.formatMoneyGrouped(lineData.getValues().get("资产")));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the zoom bit for the current cycle only, applies that cycle's factor to the
            // curve at once without reloading, and relabels the button.
            case R.id.fund_curve_scale: {
                FundCurveView curveView = ViewFinder.findView(headerView, R.id.fund_curve_view);
                boolean scale = !isScaled();
                setScaled(scale);
                curveView.setFundScale(scale ? getScaleFactor(cycleType) : 1f);
                updateScaleButton(cycleType);

                if (cycleType == 1) {
                    EventTracker.trackEvent(this, scale ? "fund_analyse_30day" : "fund_analyse_7day", "选择7天/30天");
                } else if (cycleType == 3) {
                    EventTracker.trackEvent(this, scale ? "fund_analyse_12month" : "fund_analyse_6month", "选择6月/30月");
                }

                break;
            }
            case R.id.form_curve_cycle_day: {
                cycleType = 1;
                updateCycleTabs();
                loadFundData();

                EventTracker.trackEvent(this, "fund_analyse_day", "时间单位-天");
                break;
            }
            case R.id.form_curve_cycle_week: {
                cycleType = 2;
                updateCycleTabs();
                loadFundData();

                EventTracker.trackEvent(this, "fund_analyse_week", "时间单位-周");
                break;
            }
            case R.id.form_curve_cycle_month: {
                cycleType = 3;
                updateCycleTabs();
                loadFundData();

                EventTracker.trackEvent(this, "fund_analyse_month", "时间单位-月");
                break;
            }
            case R.id.form_curve_cycle_year: {
                cycleType = 4;
                updateCycleTabs();
                loadFundData();

                EventTracker.trackEvent(this, "fund_analyse_year", "时间单位-年");
                break;
            }
            // Both the select button and the shown custom-range title open the same range picker;
            // only the select button sends a tracking event.
            case R.id.form_date_range_sel:
                EventTracker.trackEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(asContext(),
                        defaultStartDate.getTime(), -1, "自定义时间"), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(asContext(),
                        defaultStartDate.getTime(), -1, "自定义时间"), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_del:
                EventTracker.trackEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");

                // Leaves custom mode. Resetting the picker re-picks its default entry, which
                // setDefaultStartDate also relies on to trigger a reload through onMonthPicked.
                isCustomRange = false;
                updateDateRangeViews();
                FormMonthPickerView pickerView = ViewFinder.findView(rootView, R.id.form_date_range);
                pickerView.resetSelection();
                break;
        }
    }

    private boolean isScaled() {
        // Reads the bit for the current cycle. For example, scaleMask 8 with cycleType 3 gives (8
        // >> 3) & 1 = 1, so the curve is zoomed.
        return ((scaleMask >> cycleType) & 1) == 1;
    }

    private void setScaled(boolean scaled) {
        if (!scaled) {
            // Clears or sets only the current cycle's bit, leaving every other cycle's zoom choice
            // as it was.
            scaleMask &= ~(1 << cycleType);
        } else {
            scaleMask |= (1 << cycleType);
        }
    }

    private void updateCycleTabs() {
        if (startDate == null || endDate == null) {
            return;
        }

        TextView tvDay = ViewFinder.findView(headerView, R.id.form_curve_cycle_day);
        TextView tvWeek = ViewFinder.findView(headerView, R.id.form_curve_cycle_week);
        TextView tvMonth = ViewFinder.findView(headerView, R.id.form_curve_cycle_month);
        TextView tvYear = ViewFinder.findView(headerView, R.id.form_curve_cycle_year);

        TextView[] tabs = new TextView[]{tvDay, tvWeek, tvMonth, tvYear};

        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(startDate);
        calendar2.setTime(endDate);

        // Works out how many cycle tabs the current range allows (1 means day only, up to 4 for
        // all four tabs), clamps cycleType down to that, and restyles the tabs. Callers run it
        // before loadFundData so the query uses the clamped cycle.
        int cycle = 2;
        if (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) {
            cycle = 4;
        } else if (calendar1.get(Calendar.MONTH) != calendar2.get(Calendar.MONTH)) {
            cycle = 3;
        } else {
            // Whole days between the two times, found by truncating division. A range under seven
            // days may still cross into the next Monday-to-Sunday week.
            long difInDays = (calendar2.getTimeInMillis() - calendar1.getTimeInMillis()) / (1000 * 60 * 60 * 24);
            if (difInDays < 7) {
                // Maps Calendar's Sunday=1..Saturday=7 to Monday=0..Sunday=6. If the end's weekday
                // is not before the start's, both days lie in one week, so only the day tab is
                // allowed. For example, Wednesday (2) to Friday (4) gives 1, while Saturday (5) to
                // Tuesday (1) crosses a week and gives 2.
                int startWeekDay = (calendar1.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                int endWeekDay = (calendar2.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                if (endWeekDay >= startWeekDay) {
                    cycle = 1;
                } else {
                    cycle = 2;
                }
            }
        }

        // Lowers the selected cycle but never raises it; for example, the month cycle with a range
        // inside one week becomes the day cycle.
        if (cycleType > cycle) {
            cycleType = cycle;
        }

        // 修改滑动按钮的文字标签
        updateScaleButton(cycleType);

        int colorTextThird = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_third");
        int colorTextPrimary = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_primary");

        // Tab i stands for cycle i + 1. Tabs beyond the allowed count are removed, and the
        // selected tab takes the third text colour while the rest take the primary one.
        for (int i = 0; i < tabs.length; ++i) {
            tabs[i].setVisibility(i < cycle ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(i == cycleType - 1 ? colorTextThird : colorTextPrimary);
        }
    }

    /**
     * 根据周期不同获取曲线应该显示的数量
     * @param cycleType 1-天 2-周 3-月 4-年
     */
    private int getDisplayCount(int cycleType) {
        // Day and year show 7 points, week shows 5 and month shows 6; any other value falls back
        // to 7.
        int count = 7;

        switch (cycleType) {
            case 2:
                count = 5;
                break;
            case 3:
                count = 6;
                break;
            case 4:
                count = 7;
                break;
        }

        return count;
    }

    /**
     * 根据周期不同获取比例因子
     * @param cycleType 1-天 2-周 3-月 4-年
     */
    private float getScaleFactor(int cycleType) {
        // Factor passed to the curve when its zoom is on. Week and year stay at 1, and any other
        // value also gives 1.
        float factor = 1f;

        switch (cycleType) {
            case 1:
                factor = 0.20689656f;
                break;
            case 2:
                factor = 1f;
                break;
            case 3:
                factor = 0.45454547f;
                break;
            case 4:
                factor = 1f;
                break;
        }

        return factor;
    }

    /**
     * Week and year have no zoom, so the button is hidden for them. For day and month the text
     * names the span in effect: unzoomed shows 7日 or 6月, zoomed shows 30日 or 12月, matching the
     * events tracked in onClick.
     */
    public void updateScaleButton(final int cycleType) {
        TextView tvScale = ViewFinder.findView(headerView, R.id.fund_curve_scale);
        if (cycleType == 2 || cycleType == 4) {
            tvScale.setVisibility(View.GONE);
            return;
        }

        tvScale.setVisibility(View.VISIBLE);

        boolean scale = !isScaled();

        if (cycleType == 1) {
            tvScale.setText(scale ? "7日" : "30日");
        } else if (cycleType == 3) {
            tvScale.setText(scale ? "6月" : "12月");
        }

        final boolean scaled = scale;
        // The knob's size comes from the button's height, which is only known after layout, so the
        // styling is posted to run afterwards.
        tvScale.post(new Runnable() {
            @Override
            public void run() {
                applyScaleButtonStyle(!scaled);
            }
        });
    }

    /**
     * Draws the button as a pill in the third text colour with a radius of half its height, and a
     * white circle 2dp smaller than the height as the knob. When left is true the knob sits on the
     * left and the text gets 5dp padding on its far side; otherwise the layout is mirrored. It is
     * called with left true when the cycle is zoomed.
     */
    private void applyScaleButtonStyle(boolean left) {
        TextView tvScale = ViewFinder.findView(headerView, R.id.fund_curve_scale);
        int height = tvScale.getHeight();
        int btnPad = AppUtils.dpToPx(this, 1);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(height / 2);
        drawable.setColor(SkinManager.getInstance().getResourceManager().getColor("skin_color_text_third"));
        tvScale.setBackgroundDrawable(drawable);
        drawable.setSize(height * 2, height);

        GradientDrawable rectDrawable = new GradientDrawable();
        rectDrawable.setShape(GradientDrawable.OVAL);
        rectDrawable.setColor(0xFFFFFFFF);
        rectDrawable.setSize(height - btnPad * 2, height - btnPad * 2);

        if (left) {
            tvScale.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            tvScale.setPadding(btnPad, btnPad, btnPad * 5, btnPad);
            tvScale.setCompoundDrawablesWithIntrinsicBounds(rectDrawable, null, null, null);
        } else {
            tvScale.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            tvScale.setPadding(btnPad * 5, btnPad, btnPad, btnPad);
            tvScale.setCompoundDrawablesWithIntrinsicBounds(null, null, rectDrawable, null);
        }
    }

    /**
     * Starts the chain that loads the first data: the earliest record date, then
     * setDefaultStartDate, then the picker listener.
     */
    private void loadStartDate() {
        User user = JZApp.getCurrentUser();
        Disposable disposable = DataManager.getInstance().getRecordDao().queryEarliestDate(this, user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> optional) throws Exception {
                        // With no records at all, the whole range starts today.
                        if (optional.isPresent()) {
                            setDefaultStartDate(optional.get());
                        } else {
                            setDefaultStartDate(new Date());
                        }
                    }
                });
        addDisposable(disposable);
    }

    private void setDefaultStartDate(Date startDate) {
        // Changes only the fallback start; startDate itself changes when the picker listener runs.
        this.defaultStartDate = startDate;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        FormMonthPickerView pickerView = ViewFinder.findView(rootView, R.id.form_date_range);
        // setStartMonth reports whether the start month changed. Only a change fires onMonthPicked,
        // which is what loads the data; otherwise the default entry is picked again.
        if (!pickerView.setStartMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))) {
            // 如果设置的值与当前一样，无法触发listener，因此手动加载一下
            pickerView.resetSelection();
        }
    }

    private void updateDateRangeViews() {
        // Normal mode shows the month strip and select button. Custom mode makes the strip
        // INVISIBLE, so it keeps its space, and shows the range title and delete button instead.
        if (!isCustomRange) {
            ViewFinder.findView(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);

            ViewFinder.findView(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewFinder.findView(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            ViewFinder.findView(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);

            ViewFinder.findView(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.findView(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);

            TextView tvRange = ViewFinder.findView(rootView, R.id.form_date_range_title);
            DateFormat fmt = DateUtils.getDateFormat();
            // The title shows both ends of the range in DateUtils' date format, joined by a tilde.
            tvRange.setText(fmt.format(startDate) + " ~ " + fmt.format(endDate));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_DATE_RANGE) {
            // If an extra is missing, the start falls back to defaultStartDate and the end to now.
            long start = data.getLongExtra("RESULT_START_DATE", defaultStartDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            startDate = new Date(start);
            endDate = new Date(end);
            isCustomRange = true;

            // resolveCycleType picks day or month, and updateCycleTabs may clamp that further
            // before the load.
            cycleType = resolveCycleType(startDate, endDate);

            updateDateRangeViews();
            updateCycleTabs();
            loadFundData();
        }

        // super runs for every request code and result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int resolveCycleType(Date start, Date end) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        int startYear = startCalendar.get(Calendar.YEAR);
        int startMonth = startCalendar.get(Calendar.MONTH);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(end);
        int endYear = endCalendar.get(Calendar.YEAR);
        int endMonth = endCalendar.get(Calendar.MONTH);

        // A custom range inside one month starts with the day cycle; anything wider starts with
        // the month cycle. updateCycleTabs may then narrow this further.
        return (startYear == endYear && startMonth == endMonth) ? 1 : 3;
    }

    private void loadFundData() {
        // A query still running is disposed so its older result cannot arrive after a newer range
        // or cycle has been chosen.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
        showProgress();

        String userId = JZApp.getCurrentUserId();
        // Range and cycle are copied to locals so the callbacks use this request's values even if
        // the fields change before they run.
        Date start = this.startDate;
        Date end = this.endDate;
        final int cycle = cycleType;
        // Date.getYear compares calendar years; any range that crosses a year boundary gets memo
        // dates that include the year.
        final boolean multiYear = start.getYear() != end.getYear();

        requestDisposable = DataManager.getInstance().getRecordDao()
                .queryFundRecords(this, userId, start, end, cycle)
                .map(new Function<List<FundRecord>, FundAnalyseData>() {
                    @Override
                    public FundAnalyseData apply(List<FundRecord> records) throws Exception {
                        return buildFundData(records, cycle, multiYear);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAnalyseData>() {
                    @Override
                    public void accept(FundAnalyseData output) throws Exception {
                        // The list receives the records unchanged and the curve receives the
                        // points built from them. The zoom factor for this cycle is reapplied from
                        // its bit before the points are set.
                        adapter.updateRecords(output.records, cycle);

                        FundCurveView curveView = ViewFinder.findView(headerView, R.id.fund_curve_view);
                        curveView.setFundScale(isScaled() ? getScaleFactor(cycle) : 1f);
                        curveView.setLineDatas(output.points, getDisplayCount(cycle));

                        TextView tvMemo = ViewFinder.findView(headerView, R.id.fund_type_memo);
                        // Week, month and year show a note on how each bucket is measured; the day
                        // cycle hides it.
                        if (cycle == 1) {
                            tvMemo.setVisibility(View.GONE);
                        } else if (cycle == 2) {
                            tvMemo.setVisibility(View.VISIBLE);
                            tvMemo.setText("注：每周统计取周一至周日，当周则统计至今日");
                        } else if (cycle == 3) {
                            tvMemo.setVisibility(View.VISIBLE);
                            tvMemo.setText("注：每月统计取月末日，当月则统计到今日");
                        } else if (cycle == 4) {
                            tvMemo.setVisibility(View.VISIBLE);
                            tvMemo.setText("注：每年统计取年底最后1日，当年则统计至今日");
                        }

                        dismissProgress();
                    }
                }, new Consumer<Throwable>(){
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the old data stays on screen; the user sees a toast and the
                        // progress indicator is closed.
                        showToast("读取失败！");
                        logger.d("getFundAnalyseData failed!", throwable);
                        dismissProgress();
                    }
                });
        addDisposable(requestDisposable);
    }

    /**
     * Turns each record into one curve point: a map of net assets (assets minus debt), assets and
     * debt, plus top, bottom and memo labels that depend on the cycle.
     */
    private FundAnalyseData buildFundData(List<FundRecord> records, int cycleType, boolean multiYear) {
        List<FundCurveView.LineData> curveData = new LinkedList<>();
        Calendar calendar = Calendar.getInstance();
        DateUtils.resetTime(calendar);
        // Midnight today, midnight yesterday and this week's Monday are computed once, so each
        // record's start, also reset to midnight, can be matched by exact millis.
        long nowMillis = calendar.getTimeInMillis(); // 今天
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        long yesterdayMillis = calendar.getTimeInMillis(); // 昨天

        // Goes back to today before stepping back to Monday; for example, on a Thursday dayOfWeek
        // is 3, so three days are subtracted.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 周一~周日对应分别为0~6
        calendar.add(Calendar.DAY_OF_MONTH, -dayOfWeek);
        long weekMillis = calendar.getTimeInMillis(); // 本周开始日期

        DateFormat dayFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
        DateFormat fmtYMD;
        if (multiYear) {
            fmtYMD = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        } else {
            fmtYMD = new SimpleDateFormat("MM.dd", Locale.getDefault());
        }

        for (int i = records.size() - 1; i >= 0; --i) {

            FundRecord record = records.get(i);

            // These keys must equal the LineType names used in initViews and updateLegendViews.
            ArrayMap<String, Double> values = new ArrayMap<>(3);
            values.put("净资产", record.getAssets() - record.getDebt());
            values.put("资产", record.getAssets());
            values.put("负债", record.getDebt());

            String topLabel = null;
            String bottomLabel = null;
            String memo = null;

            calendar.setTime(record.getStartDate());
            DateUtils.resetTime(calendar);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;

            switch (cycleType) {
                case 1: {
                    // Day: the top label shows the day of the month, the bottom label the year and
                    // month, and the memo the date, tagged 今天 or 昨天 for today and yesterday.
                    topLabel = String.format(Locale.getDefault(), "%02d日", calendar.get(Calendar.DAY_OF_MONTH));
                    bottomLabel = String.format(Locale.getDefault(), "%d年%02d月", year, month);

                    if (calendar.getTimeInMillis() == nowMillis) {
                        memo = fmtYMD.format(calendar.getTime()) + " 今天";
                    } else if (calendar.getTimeInMillis() == yesterdayMillis) {
                        memo = fmtYMD.format(calendar.getTime()) + " 昨天";
                    } else {
                        memo = fmtYMD.format(calendar.getTime());
                    }
                    break;
                }
                case 2:
                    // Week: the top label shows the week's first and last day. The memo shows the
                    // week's end, cut back to today for the current week, and is tagged 本周 when
                    // the week starts on this Monday.
                    topLabel = dayFormat.format(record.getStartDate()) + "~" + dayFormat.format(record.getEndDate());
                    bottomLabel = year + "年";

                    long millis = Math.min(record.getEndDate().getTime(), nowMillis);
                    if (calendar.getTimeInMillis() == weekMillis) {
                        memo = fmtYMD.format(new Date(millis)) + " 本周";
                    } else {
                        memo = fmtYMD.format(new Date(millis));
                    }
                    break;
                case 3: {
                    topLabel = String.format(Locale.getDefault(), "%02d月", month);
                    bottomLabel = year + "年";

                    // Month and year memos also show the bucket's end date, never later than
                    // today. Year points have no bottom label.
                    millis = Math.min(record.getEndDate().getTime(), nowMillis);
                    memo = fmtYMD.format(new Date(millis));
                    break;
                }
                case 4: {
                    topLabel = year + "年";

                    millis = Math.min(record.getEndDate().getTime(), nowMillis);
                    memo = fmtYMD.format(new Date(millis));
                    break;
                }
            }

            // Records are walked from the end and each point is inserted at the front, so point i
            // matches record i.
            curveData.add(0, new FundCurveView.LineData(topLabel, bottomLabel, memo, values));
        }

        FundAnalyseData output = new FundAnalyseData();
        output.records = records;
        output.points = curveData;
        return output;
    }


}
