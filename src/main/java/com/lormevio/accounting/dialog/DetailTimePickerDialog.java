/*
 * Bottom-sheet dialog that picks one full date and time with month, day, hour and minute wheels
 * and reports it as a single Date. initViews fills the month wheel, then the day wheel from it,
 * then the hour and minute wheels, and only then applies selectedDate, because setDate finds
 * entries by their text. The month wheel's listener rebuilds the day list, and the day wheel's
 * listener refreshes the weekday label. ok builds a "yyyy年MM月dd日 HH:mm" string from the four wheel
 * labels, parses it, reports it and keeps it in selectedDate; close dismisses without reporting.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DetailTimePickerDialog extends BaseBottomDialog {

    private WheelView monthWheel;
    private WheelView dateWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView weekText;
    private Date selectedDate = new Date();
    private OnDetailTimeSelectListener listener;

    public DetailTimePickerDialog(Context context, OnDetailTimeSelectListener listener) {
        super(context);
        this.listener = listener;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.view_detail_time_picker);
        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dateWheel = (WheelView) findViewById(R.id.wheel_date);
        hourWheel = (WheelView) findViewById(R.id.wheel_hour);
        minuteWheel = (WheelView) findViewById(R.id.wheel_minute);
        weekText = (TextView) findViewById(R.id.week_date);
        monthWheel.setAllowCycle(false);
        dateWheel.setAllowCycle(false);
        List<String> months = new ArrayList<>();

        // Month labels run from January 2001 through the current month: end is the first day of
        // next month, and in December the lenient Calendar rolls MONTH + 1 into January of the
        // following year.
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
                weekText.setText(getWeekName(calendar));
            }
        });
        // With no month given, updateDays takes the last entry, which is the current month, so the
        // first day list ends at today.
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
        // selectedDate starts as now, so the wheels open on the current date, hour and minute.
        setDate(selectedDate);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    private void confirm() {
        // For example, a month label ending in 05月, day 17日, hour 09 and minute 30 give a string
        // ending in 05月17日 09:30, which matches the parse pattern below.
        String dateStr = monthWheel.getCurrentText() + dateWheel.getCurrentText() +
                " " + hourWheel.getCurrentText() + ":" + minuteWheel.getCurrentText();
        Date date = DateUtils.parseDate(dateStr, "yyyy年MM月dd日 HH:mm");
        if (listener != null) {
            listener.onDetailTimeSelected(date);
        }
        selectedDate = date;
        dismiss();
    }

    /**
     * Selects wheel entries by their text, so the date's month is expected to be in the month list
     * and its day in the current day list. Null is ignored. Hour and minute are padded to two
     * digits, e.g. 9 becomes "09", to match the wheel labels.
     */
    public void setDate(Date date) {
        if (date != null) {
           Calendar calendar = Calendar.getInstance();
           calendar.setTime(date);
           String month = DateUtils.formatDate(calendar.getTime(), "yyyy年MM月");
           String day = DateUtils.formatDate(calendar.getTime(), "dd日");
           String hourStr = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.HOUR_OF_DAY));
           String minuteStr = String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE));
           monthWheel.setCurrentPos(month, false);
           dateWheel.setCurrentPos(day, false);
           hourWheel.setCurrentPos(hourStr, true);
           minuteWheel.setCurrentPos(minuteStr, true);
           selectedDate = date;
        }
    }


    /**
     * For the current month the list stops at today, so future days are left out; other months get
     * their full length. The weekday label is set inside the loop, so it ends on the last listed
     * day. A selDateStr such as "31日" is cut at 日 to 31; when only 30 days are listed, position 29
     * is chosen, otherwise the day minus one.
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


    private void updateWeekLabel(Calendar calendar) {
        weekText.setText(getWeekName(calendar));
    }

    /**
     * Sunday is handled by the default branch.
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
     * Receives the confirmed date with its hour and minute already merged in.
     */
    public interface OnDetailTimeSelectListener {
        void onDetailTimeSelected(Date date);
    }
}
