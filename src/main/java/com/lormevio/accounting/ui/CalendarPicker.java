/*
 * Keeps the shown year and month (1-based) and the picked date. Each cell's day is worked out on
 * demand from the shown month's first weekday, so changing the month needs only a redraw. The view
 * is split into seven columns and seven equal rows: the first row for weekday names and six for
 * days. onDraw and onTouchEvent both go through cellDay, so a tap hits the day drawn in that cell.
 * Tapping a neighbouring month's day turns the month first and then picks that day in the new
 * month, so the listener hears onMonthChanged before onDatePicked.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar: a row of weekday names over six weeks of days, Sunday first. Tapping a day
 * picks it (a ring marks the picked day) and tells the listener; days of the neighbouring months
 * can be shown greyed, and tapping one turns to its month. Future days can be made unpickable.
 * Months are 1-based throughout.
 */
public class CalendarPicker extends View {

    /**
     * The weekday names run Sunday to Saturday, matching the Sunday-first columns.
     */
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ROWS = 6;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int year;
    private int month;
    /**
     * -1 means nothing is picked; no shown year equals it, so no cell gets the ring.
     */
    private int pickedYear = -1;
    private int pickedMonth;
    private int pickedDay;
    private boolean showPrevMonthDays = true;
    private boolean showNextMonthDays = true;
    private boolean disableFutureDays;
    private CalendarListener listener;

    public CalendarPicker(Context context) {
        this(context, null);
    }

    public CalendarPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        circlePaint.setColor(0xFFF5A623);
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to keep months 1-based.
        month = now.get(Calendar.MONTH) + 1;
    }

    public void setCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public void setShowPrevMonthDays(boolean show) {
        showPrevMonthDays = show;
        invalidate();
    }

    public void setShowNextMonthDays(boolean show) {
        showNextMonthDays = show;
        invalidate();
    }

    public void setDisableFutureDays(boolean disable) {
        disableFutureDays = disable;
        invalidate();
    }

    public void setShowMonth(int year, int month) {
        this.year = year;
        this.month = month;
        invalidate();
    }

    public void showPrevMonth() {
        turnMonth(-1);
    }

    public void showNextMonth() {
        turnMonth(1);
    }

    private void turnMonth(int step) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear drops the time fields, and an out-of-range month rolls over: month 1 with a step
        // of -1 sets month index -1, which is December of the year before.
        c.set(year, month - 1 + step, 1);
        setShowMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        if (listener != null) {
            // The listener gets the fields already changed by setShowMonth.
            listener.onMonthChanged(year, month);
        }
    }

    /** Marks the day as picked and shows its month; with {@code notify} the listener hears the pick. */
    public void setUserPickedDate(Date date, boolean notify) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        pickedYear = c.get(Calendar.YEAR);
        pickedMonth = c.get(Calendar.MONTH) + 1;
        pickedDay = c.get(Calendar.DAY_OF_MONTH);
        // Only setShowMonth is called here, so onMonthChanged is not called.
        setShowMonth(pickedYear, pickedMonth);
        if (notify && listener != null) {
            listener.onDatePicked(pickedYear, pickedMonth, pickedDay);
        }
    }

    /** Picks a day of the shown month; false when the day can't be picked. */
    private boolean pickDay(int day) {
        Calendar c = firstOfMonth(0);
        // Days outside the shown month's length (1 to 28 in February 2023) and future days, when
        // these are blocked, are refused without a redraw.
        if (day < 1 || day > c.getActualMaximum(Calendar.DAY_OF_MONTH) || isFuture(year, month, day)) {
            return false;
        }
        pickedYear = year;
        pickedMonth = month;
        pickedDay = day;
        invalidate();
        if (listener != null) {
            listener.onDatePicked(year, month, day);
        }
        return true;
    }

    private Calendar firstOfMonth(int step) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1 + step, 1);
        return c;
    }

    private boolean isFuture(int y, int m, int d) {
        if (!disableFutureDays) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        // Writing dates as yyyymmdd numbers orders them by plain comparison: 5 March 2024 becomes
        // 20240305.
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        return y * 10000 + m * 100 + d > today;
    }

    /** Day shown in a cell: {month step (-1, 0, 1), day}. */
    private int[] cellDay(int cell) {
        Calendar first = firstOfMonth(0);
        // lead is the number of cells before day 1; a month starting on Wednesday gives 4 minus 1,
        // which is 3.
        int lead = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = cell - lead + 1;
        if (day < 1) {
            // With a lead of 3 and a 30-day previous month, cells 0 to 2 give days -2 to 0, which
            // map to 28, 29 and 30.
            return new int[]{-1, firstOfMonth(-1).getActualMaximum(Calendar.DAY_OF_MONTH) + day};
        }
        if (day > days) {
            // Days past the month's end continue into the next month: in a 31-day month, day 38
            // becomes day 7 of the next month.
            return new int[]{1, day - days};
        }
        return new int[]{0, day};
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / (float) (ROWS + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (320 * density), widthMeasureSpec);
        // The default size is 320dp wide with 40dp per row, used unless the parent's measure spec
        // says otherwise.
        int height = resolveSize((int) (40 * density * (ROWS + 1)), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        // Shifting by half of descent plus ascent centres the text's height on the row's middle
        // rather than its baseline.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        textPaint.setColor(0xFF999999);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cw * (i + 0.5f), ch / 2 + textOffset, textPaint);
        }
        for (int cell = 0; cell < 7 * ROWS; cell++) {
            int[] cd = cellDay(cell);
            // Hidden neighbour days leave their cells empty, but the other cells keep their
            // places.
            if ((cd[0] < 0 && !showPrevMonthDays) || (cd[0] > 0 && !showNextMonthDays)) {
                continue;
            }
            Calendar c = firstOfMonth(cd[0]);
            int y = c.get(Calendar.YEAR);
            int m = c.get(Calendar.MONTH) + 1;
            float cx = cw * (cell % 7 + 0.5f);
            // Adding 1.5 skips the weekday row and centres the day in its row.
            float cy = ch * (cell / 7 + 1.5f);
            boolean picked = y == pickedYear && m == pickedMonth && cd[1] == pickedDay;
            if (picked) {
                canvas.drawCircle(cx, cy, Math.min(cw, ch) * 0.4f, circlePaint);
            }
            // The picked day is white over the ring; neighbour-month and blocked future days are
            // grey; other days are dark.
            int color = picked ? 0xFFFFFFFF : (cd[0] != 0 || isFuture(y, m, cd[1])) ? 0xFFCCCCCC : 0xFF333333;
            textPaint.setColor(color);
            canvas.drawText(String.valueOf(cd[1]), cx, cy + textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taking the down event is what lets this view receive the matching up event.
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // One is subtracted because the first row holds the weekday names, so a tap there gives
        // row -1 and is ignored.
        int row = (int) (event.getY() / cellHeight()) - 1;
        int col = (int) (event.getX() / cellWidth());
        if (row < 0 || row >= ROWS || col < 0 || col > 6) {
            return true;
        }
        int[] cd = cellDay(row * 7 + col);
        if (cd[0] != 0) {
            // Taps on hidden neighbour cells are taken and do nothing.
            if ((cd[0] < 0 && !showPrevMonthDays) || (cd[0] > 0 && !showNextMonthDays)) {
                return true;
            }
            turnMonth(cd[0]);
        }
        // After a month turn, the cell's day belongs to the now-shown month, so pickDay checks it
        // against that month and against the future-day rule.
        pickDay(cd[1]);
        return true;
    }

    public interface CalendarListener {
        void onMonthChanged(int year, int month);

        void onDatePicked(int year, int month, int dayOfMonth);
    }
}
