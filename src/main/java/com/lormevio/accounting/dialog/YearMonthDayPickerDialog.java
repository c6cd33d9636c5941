/*
 * Bottom-sheet dialog with year, month and day wheels and an optional weekday label. Wheel
 * positions stand for values: the year is startYear plus the position, the month is the zero-based
 * position as java.util.Calendar counts it, and the day is the position plus one. Changing the
 * year or month rebuilds the day list to that month's length before refreshing the weekday. OK
 * reports the three values and close only dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearMonthDayPickerDialog extends BaseBottomDialog implements View.OnClickListener {
    //起始年份2001
    private int startYear = 2001;
    //范围200年
    private final int yearRange = 200;
    /**
     * startYear is also the year at position 0; setStartYear changes it and refills the year
     * wheel.
     */
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private TextView tvWeek;
    private OnDateSelectListener listener;


    public YearMonthDayPickerDialog(Context context, OnDateSelectListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_date_picker);
        if (getBehavior() != null) {
            getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        yearWheel = (WheelView) findViewById(R.id.wheel_year);
        monthWheel = (WheelView) findViewById(R.id.wheel_month);
        dayWheel = (WheelView) findViewById(R.id.wheel_day);
        tvWeek = (TextView) findViewById(R.id.week_text);
        populateYears();
        List<String> months = new ArrayList<>(12);
        String month;
        for (int i = 1; i <= 12; i++) {
            if (i < 10) {
                month = "0" + i;
            } else {
                month = "" + i;
            }
            months.add(month);
        }

        monthWheel.setData(months);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        initToday();

        yearWheel.setOnDateSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelect() {
                updateDays();
                updateWeekday();
            }
        });
        monthWheel.setOnDateSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelect() {
                updateDays();
                updateWeekday();
            }
        });
        dayWheel.setOnDateSelectListener(new WheelView.OnSelectListener() {
            @Override
            public void onSelect() {
                updateWeekday();
            }
        });
    }

    private void populateYears() {
        List<String> temp = new ArrayList<>(yearRange);
        // The loop bound is inclusive, so 201 entries are added: with the defaults, 2001 through
        // 2201.
        for (int i = 0; i <= yearRange; i++) {
            temp.add(String.valueOf(startYear + i));
        }
        yearWheel.setData(temp);
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    //年月默认展示当前日期
    private void initToday() {
        // Calendar.MONTH is zero-based like the month wheel's position, so m is passed unchanged.
        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        setSelectedDate(y, m, d, false);
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        int y = yearWheel.getCurrentPos() + startYear;
        int m = monthWheel.getCurrentPos();
        // Setting day 1 lets getActualMaximum return the length of the chosen month, e.g. 29 for
        // February in a leap year.
        calendar.set(y, m, 1);
        int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> temp = new ArrayList<>(dayCount);
        String day;
        for (int i = 1; i <= dayCount; i++) {
            if (i < 10) {
                day = "0" + i;
            } else {
                day = "" + i;
            }
            temp.add(day);
        }
        dayWheel.setData(temp);
    }

    private void updateWeekday() {
        int y = yearWheel.getCurrentPos() + startYear;
        int m = monthWheel.getCurrentPos();
        int d = dayWheel.getCurrentPos() + 1;
        Calendar calendar = Calendar.getInstance();
        calendar.set(y, m, d);
        String[] weeks = getContext().getResources().getStringArray(R.array.week);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Adding 5 modulo 7 puts Monday at index
        // 0 and Sunday at 6, e.g. Sunday gives (1 + 5) % 7 = 6, so the week array is read Monday
        // first.
        int week = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        tvWeek.setText(weeks[week]);
    }

    //设置选择的日期
    public void setSelectedDate(int year, int month, int day, boolean anim) {
        // month is zero-based and day one-based. The day list is rebuilt for the new year and
        // month before the day is placed, so day 31 is available only in months that have it.
        yearWheel.setCurrentPos(year - startYear, anim);
        monthWheel.setCurrentPos(month, anim);
        updateDays();
        dayWheel.setCurrentPos(day - 1, anim);
        updateWeekday();
    }

    public void setWeekVisible(boolean visible) {
        tvWeek.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //可以更改选择时间的起始年份，默认2001
    public void setStartYear(int year) {
        // Years are converted to and from wheel positions through startYear, so this should run
        // before setSelectedDate for the year to land on the right entry.
        this.startYear = year;
        populateYears();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // The month is reported zero-based, as java.util.Calendar counts it, while the day
                // is one-based.
                int y = yearWheel.getCurrentPos() + startYear;
                int m = monthWheel.getCurrentPos();
                int d = dayWheel.getCurrentPos() + 1;
                if (listener != null) {
                    listener.onDateSelected(y, m, d);
                }
                dismiss();
                break;
            case R.id.close:
                dismiss();
                break;
        }

    }

    public interface OnDateSelectListener {
        void onDateSelected(int year, int month, int day);
    }
}
