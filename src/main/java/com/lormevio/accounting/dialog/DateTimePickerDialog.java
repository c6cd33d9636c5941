/*
 * Bottom-sheet dialog for picking a record time in one of two modes. In the first mode a month
 * calendar reports the date as soon as it is tapped. In the second mode wheels for month, day,
 * hour and minute report only when the complete button is pressed. switchType swaps the visible
 * layout and looks up the views for that mode, so the calendar fields or the wheel fields can be
 * used only after their mode has been shown. Both paths call OnDateTimeSelectListener with a date
 * plus a separate hour and minute, and store the date in selectedDate so that later mode switches
 * start from it. Tab taps are saved to user preferences and logged as events.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetBehavior;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CalendarPicker;
import com.lormevio.accounting.ui.WheelView;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.UserPrefs;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateTimePickerDialog extends BaseBottomDialog implements View.OnClickListener, CalendarPicker.CalendarListener {
    /**
     * Mode keys read by switchType and the constructor; they are also the values written under
     * SP_SEL_CALENDAR_TYPE when the user taps a tab.
     */
    public static final String TYPE_CALENDAR_KEY = "TYPE_CALENDAR";
    public static final String TYPE_DETAIL_TIME_KEY = "TYPE_DETAIL_TIME";

    private WheelView monthWheel;
    private WheelView dateWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView weekText;
    private TextView monthLabel;
    private CalendarPicker calendarPicker;
    private OnDateTimeSelectListener listener;
    /**
     * Starts as now and is replaced by each reported date, so a mode switch shows the last chosen
     * day.
     */
    private Date selectedDate = new Date();
    /**
     * While true, a date reported by the calendar does not dismiss the dialog; onDatePicked resets
     * it to false once the dialog is showing.
     */
    private boolean keepOpen = false;
    private String dateType;
    private Context context;

    public DateTimePickerDialog(Context context, OnDateTimeSelectListener listener, String type) {
        super(context);
        this.context = context;
        this.dateType = type;
        setContentView(R.layout.view_date_picker_dialog);
        // Starts the sheet hidden; a null behavior is simply skipped.
        if (getBehavior() != null) {
            getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        // keepOpen is held true around the first switchType so that any pick the calendar reports
        // during setup does not dismiss the dialog; the external listener is assigned only
        // afterwards, so such a pick is not forwarded either.
        keepOpen = true;
        switchType(type);
        keepOpen = false;
        this.listener = listener;
        findViewById(R.id.type_calendar).setOnClickListener(this);
        findViewById(R.id.type_detail_time).setOnClickListener(this);
        findViewById(R.id.complete_select).setOnClickListener(this);
    }

    /**
     * Any value other than TYPE_CALENDAR_KEY, null included, selects wheel mode. The complete
     * button is hidden in calendar mode because a calendar tap reports immediately. Each call
     * re-runs that mode's init, which re-binds its listeners and reapplies selectedDate.
     */
    public void switchType(String type) {

        this.dateType = type;
        if (TYPE_CALENDAR_KEY.equals(dateType)) {
            updateTabColors(TYPE_CALENDAR_KEY);
            findViewById(R.id.calendar_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.detail_time_layout).setVisibility(View.GONE);
            findViewById(R.id.complete_select).setVisibility(View.GONE);
            initCalendarView();
        } else {
            updateTabColors(TYPE_DETAIL_TIME_KEY);
            findViewById(R.id.calendar_layout).setVisibility(View.GONE);
            findViewById(R.id.detail_time_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.complete_select).setVisibility(View.VISIBLE);
            initDetailTimeView();
        }

    }

    private void initCalendarView() {
        calendarPicker = (CalendarPicker) findViewById(R.id.calendar);
        monthLabel = (TextView) findViewById(R.id.month_now);
        findViewById(R.id.month_before).setOnClickListener(this);
        findViewById(R.id.month_after).setOnClickListener(this);
        calendarPicker.setCalendarListener(this);
        // Only days of the shown month are drawn, so other months are reached through month_before
        // and month_after.
        calendarPicker.setShowNextMonthDays(false);
        calendarPicker.setShowPrevMonthDays(false);
        // Hour and minute are ignored in calendar mode, hence the zeros.
        updateSelection(selectedDate, 0, 0);
        updateMonthTitle(selectedDate);
    }

    private void initDetailTimeView() {
        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dateWheel = (WheelView) findViewById(R.id.wheel_date);
        hourWheel = (WheelView) findViewById(R.id.wheel_hour);
        minuteWheel = (WheelView) findViewById(R.id.wheel_minute);
        weekText = (TextView) findViewById(R.id.week_date);
        monthWheel.setAllowCycle(false);
        dateWheel.setAllowCycle(false);
        // Builds month labels from January 2001 through the current month inclusive: end is the
        // first day of next month and the loop stops before it. In December, MONTH + 1 rolls the
        // lenient Calendar into January of the next year, so December is still listed.
        List<String> months = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        DateUtils.clearTime(start);
        start.set(2001, 0, 1);
        Calendar end = Calendar.getInstance();
        DateUtils.clearTime(end);
        end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, 1);
        while (start.before(end)) {
            months.add(DateUtils.formatDate(start.getTime(), "yyyy年MM月"));
            start.add(Calendar.MONTH, 1);
        }
        monthWheel.setData(months);
        //设置月份变化事件
        monthWheel.setOnDateSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelect() {
                String month = monthWheel.getCurrentText();
                String day = dateWheel.getCurrentText();
                updateDays(month, day);
            }
        });
        //设置日期变化事件
        dateWheel.setOnDateSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelect() {
                String dateStr = monthWheel.getCurrentText().concat(dateWheel.getCurrentText()).trim();
                Date date = DateUtils.parseDate(dateStr, "yyyy年MM月dd日");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                updateWeekLabel(calendar);
            }
        });
        // With a null month, updateDays uses the last wheel entry, which is the current month, so
        // the first day list ends at today.
        updateDays(null, null);
        //小时
        List<String> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add((i > 9 ? "" : "0") + i);
        }
        hourWheel.setData(hours);
        //分钟
        List<String> minutes = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            minutes.add((i > 9 ? "" : "0") + i);
        }
        minuteWheel.setData(minutes);

        // The wheels show selectedDate's day but the current clock hour and minute, not the time
        // held in selectedDate.
        Calendar now = Calendar.getInstance();
        updateSelection(selectedDate, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE));
    }

    private void updateWeekLabel(Calendar calendar) {
        weekText.setText(getWeekName(calendar));
    }

    /**
     * Fills the day wheel for a "yyyy年MM月" label. For the current month the list stops at today's
     * day of month, so future days cannot be picked; other months get their full length from
     * getActualMaximum. Because updateWeekLabel runs inside the loop, the label ends showing the
     * weekday of the last listed day. A selDateStr such as "31日" is cut at 日 to 31; when only 30
     * days are listed, position 29 is chosen, otherwise the day minus one.
     */
    private void updateDays(String month, String selDateStr) {
        List<String> dates = new ArrayList<>();
        Calendar temp = Calendar.getInstance();
        if (TextUtils.isEmpty(month)) {
            List<String> datas = monthWheel.getWheelData();
            month = datas.get(datas.size() - 1);
        }
        Date date = DateUtils.parseDate(month, "yyyy年MM月");
        temp.setTime(date);
        Calendar now = Calendar.getInstance();
        int max;
        if (isSameMonth(temp, now)) {
            max = now.get(Calendar.DATE);
        } else {
            max = temp.getActualMaximum(Calendar.DATE);
        }
        for (int i = 1; i <= max; i++) {
            temp.set(temp.get(Calendar.YEAR), temp.get(Calendar.MONTH), i);
            dates.add(DateUtils.formatDate(temp.getTime(), "dd日"));
            updateWeekLabel(temp);
        }
        dateWheel.setData(dates);
        if (!TextUtils.isEmpty(selDateStr)) {
            int selday = Integer.valueOf(selDateStr.substring(0, selDateStr.lastIndexOf("日")));
            dateWheel.setCurrentPos(selday > max ? max - 1 : selday - 1);
        }
    }

    private boolean isSameMonth(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
    }


    /**
     * Maps Calendar.DAY_OF_WEEK to a Chinese weekday name; Sunday is handled by the default
     * branch.
     */
    private String getWeekName(Calendar calendar) {
        String week;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                week = "周一";
                break;
            case Calendar.TUESDAY:
                week = "周二";
                break;
            case Calendar.WEDNESDAY:
                week = "周三";
                break;
            case Calendar.THURSDAY:
                week = "周四";
                break;
            case Calendar.FRIDAY:
                week = "周五";
                break;
            case Calendar.SATURDAY:
                week = "周六";
                break;
            default:
                week = "周日";
                break;
        }
        return week;
    }

    /**
     * The views of the current dateType must already be set up by switchType: calendar mode uses
     * calendarPicker and wheel mode uses the four wheels. A null date is ignored and leaves
     * selectedDate unchanged.
     */
    public void updateSelection(Date date, int hour, int minute) {
        if (date != null) {
            Calendar calendar;
            if (TYPE_CALENDAR_KEY.equals(dateType)) {
                calendarPicker.setUserPickedDate(date, true);
            } else {
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                // hour and minute replace the time of date before the wheel labels are formatted;
                // for example hour 7 becomes "07" to match the hour wheel's entries.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                String month = DateUtils.formatDate(calendar.getTime(), "yyyy年MM月");
                String day = DateUtils.formatDate(calendar.getTime(), "dd日");
                String hourStr = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY));
                String minuteStr = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE));
                monthWheel.setCurrentPos(month, false);
                dateWheel.setCurrentPos(day, false);
                hourWheel.setCurrentPos(hourStr, true);
                minuteWheel.setCurrentPos(minuteStr, true);
            }
            selectedDate = date;
        }
    }

    /**
     * Calendar.MONTH is zero-based, so month index 2 gives m = 3. That value is passed to
     * setShowMonth and shown as "03" in the title.
     */
    private void updateMonthTitle(Date date) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int y = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH) + 1;
            calendarPicker.setShowMonth(y, m);
            String title = String.format(Locale.CHINA, "%d年%02d月", calendar.get(Calendar.YEAR), m);
            monthLabel.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.month_before:
                calendarPicker.showPrevMonth();
                break;
            case R.id.month_after:
                calendarPicker.showNextMonth();
                break;
            case R.id.type_calendar:
                // Only the calendar tab sets keepOpen before switching, so a pick reported while
                // it sets up does not close the dialog. Wheel mode reports only through
                // complete_select.
                keepOpen = true;
                switchType(TYPE_CALENDAR_KEY);
                UserPrefs.putString(context, "SP_SEL_CALENDAR_TYPE", TYPE_CALENDAR_KEY);
                EventTracker.onEvent(getContext(), "add_record_calendar", "记一笔时间--年月日");
                break;
            case R.id.type_detail_time:
                switchType(TYPE_DETAIL_TIME_KEY);
                UserPrefs.putString(context, "SP_SEL_CALENDAR_TYPE", TYPE_DETAIL_TIME_KEY);
                EventTracker.onEvent(getContext(), "add_record_detail_time", "记一笔时间--年月日时分");

                break;
            case R.id.complete_select:
                confirmSelection();
                break;
        }
    }

    @Override
    public void onMonthChanged(int year, int month) {
        // month is printed as received, so it is treated as one-based here, as in onDatePicked.
        String title = String.format(Locale.CHINA, "%d年%02d月", year, month);
        monthLabel.setText(title);
    }

    /**
     * Handles a calendar tap. month arrives one-based, hence month - 1. Both calendars are cleared
     * to midnight, so equal times mean the same day. Today is reported with the current hour and
     * minute, and any other day with 23:59; for example, a tap on yesterday reports yesterday at
     * 23:59.
     */
    @Override
    public void onDatePicked(int year, int month, int dayOfMonth) {
        Calendar nowCalendar = Calendar.getInstance();
        int nowHour = nowCalendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = nowCalendar.get(Calendar.MINUTE);
        DateUtils.clearTime(nowCalendar);
        Calendar pickedCalendar = Calendar.getInstance();
        DateUtils.clearTime(pickedCalendar);
        pickedCalendar.set(year, month - 1, dayOfMonth);
        if (listener != null) {
            //选中的是今天则返回当前时分，否则返回23:59
            if (pickedCalendar.getTime().equals(nowCalendar.getTime())) {
                listener.onDateTimeSelected(pickedCalendar.getTime(), nowHour, nowMinute);
            } else {
                listener.onDateTimeSelected(pickedCalendar.getTime(), 23, 59);
            }
        }
        selectedDate = pickedCalendar.getTime();
        // After a pick made while keepOpen was true, the dialog is still showing, so keepOpen is
        // reset and the next tap closes it.
        if (!keepOpen) {
            dismiss();
        }
        if (isShowing()) {
            keepOpen = false;
        }
    }

    /**
     * Joins the month and day wheel labels into the "yyyy年MM月dd日" pattern and reads hour and
     * minute from their two-digit labels, e.g. "08" gives 8. Hour and minute are passed to the
     * listener separately from the parsed date.
     */
    private void confirmSelection() {
        String dateStr = monthWheel.getCurrentText().concat(dateWheel.getCurrentText()).trim();
        Date date = DateUtils.parseDate(dateStr, "yyyy年MM月dd日");
        int hour = Integer.valueOf(hourWheel.getCurrentText());
        int minute = Integer.valueOf(minuteWheel.getCurrentText());
        if (listener != null) {
            listener.onDateTimeSelected(date, hour, minute);
        }
        selectedDate = date;
        dismiss();
    }

    /**
     * calendarPicker is assigned only in initCalendarView, so this needs calendar mode to have
     * been shown at least once.
     */
    public void setFutureDaysDisabled(boolean disabled) {
        calendarPicker.setDisableFutureDays(disabled);
    }

    //更新标签的颜色
    private void updateTabColors(String type) {
        // The calendar tab uses the left-half drawables and the detail tab the right-half ones.
        // The selected tab gets the skin's text_third color and a _sel drawable, and the other tab
        // gets text_second and a _nor drawable.
        TextView typeCalendar = (TextView) findViewById(R.id.type_calendar);
        TextView typeDetail = (TextView) findViewById(R.id.type_detail_time);
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        int leftTextSel = resources.getColor("skin_color_text_third");
        int leftTextNormal = resources.getColor("skin_color_text_second");

        Drawable left_nor_drawable = resources.getDrawable("skin_bg_title_tab_left_nor");
        Drawable left_sel_drawable = resources.getDrawable("skin_bg_title_tab_left_sel");
        Drawable right_nor_drawable = resources.getDrawable("skin_bg_title_tab_right_nor");
        Drawable right_sel_drawable = resources.getDrawable("skin_bg_title_tab_right_sel");


        if (type.equals(TYPE_CALENDAR_KEY)) {
            //年月日
            typeCalendar.setTextColor(leftTextSel);
            typeDetail.setTextColor(leftTextNormal);
            typeCalendar.setBackgroundDrawable(left_sel_drawable);
            typeDetail.setBackgroundDrawable(right_nor_drawable);
        } else {
            //年月日时分
            typeCalendar.setTextColor(leftTextNormal);
            typeDetail.setTextColor(leftTextSel);
            typeCalendar.setBackgroundDrawable(left_nor_drawable);
            typeDetail.setBackgroundDrawable(right_sel_drawable);
        }


    }

    /**
     * Receives the picked date with hour and minute as separate values rather than merged into the
     * Date.
     */
    public interface OnDateTimeSelectListener {
        /**
         * 选择的时间
         */
        void onDateTimeSelected(Date date, int hour, int minute);
    }
}
