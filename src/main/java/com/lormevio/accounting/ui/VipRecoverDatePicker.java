/*
 * Draws a vertically scrolling stack of month calendars, one for each month from startDate's month
 * through endDate's month, each with a title, a weekday row and a day grid. onDraw lays everything
 * out with the running cursor currentY, which starts at -scrollOffset so that scrolling shifts
 * every month upward. Days whose formatted string is in markedDates get the normal color, can show
 * the selection circle and have their cell rectangles stored in dayRects. The tap handler searches
 * dayRects to report a date through OnDatePickerListener. Drags and flings drive a ScrollerCompat,
 * and computeScroll copies its position into scrollOffset, clamped between 0 and getMaxScrollY.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VipRecoverDatePicker extends View {
    private int dayTextSize;
    private int monthTextSize;
    private int dayTextColor;
    private int weekTextColor;
    private int markerColor;
    private int chargeTextSize;
    /**
     * Dot drawn under days flagged in dayChargeFlags; it comes from the styled attribute at index
     * 1, or from the bundled ic_calendar_dot when that attribute is absent.
     */
    private Drawable dotDrawable;

    /**
     * Vertical sizes in pixels, set in init from the screen density; cellHeight is the height of
     * one week row and of each weekday label cell.
     */
    private float cellHeight;
    private float monthHeaderHeight;
    private float weekHeaderHeight;
    private float monthSpacing;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScrollerCompat scroller;
    private GestureDetectorCompat gestureDetector;
    private Calendar calendar;


    public VipRecoverDatePicker(Context context) {
        super(context);
        init(context, null);
    }

    public VipRecoverDatePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VipRecoverDatePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnDatePickerListener(OnDatePickerListener listener) {
        this.listener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        scroller = ScrollerCompat.create(context);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarPicker);
        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        // Skin colors are tried first; a -1 result is treated as missing, and each of the three
        // colors then falls back to R.color.skin_color_text_primary.
        SkinResources skinLoader = SkinManager.getInstance().getSkinResources();
        int defaultTextColor = skinLoader.getColor("skin_color_text_primary");
        int defaultSecondaryColor = skinLoader.getColor("skin_color_text_second");
        int defaultThirdColor = skinLoader.getColor("skin_color_text_third");
        if (defaultTextColor == -1) {
            defaultTextColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        if (defaultSecondaryColor == -1) {
            defaultSecondaryColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        if (defaultThirdColor == -1) {
            defaultThirdColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        // Styled attributes are read by fixed index into the CalendarPicker array, so these
        // indexes must match that array's order.
        dotDrawable = typedArray.getDrawable(1);
        if (dotDrawable == null) {
            dotDrawable = ContextCompat.getDrawable(context, R.drawable.ic_calendar_dot);
        }

        dayTextSize = typedArray.getDimensionPixelSize(7, resources
                .getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));

        dayTextColor = typedArray.getColor(5, defaultTextColor);
        weekTextColor = typedArray.getColor(4, defaultSecondaryColor);
        markerColor = typedArray.getColor(6, defaultThirdColor);

        // Heights are truncated to whole pixels; at density 2.0 each is 80 px, month titles use 36
        // px text, and the gap between months is 120 px.
        cellHeight = (int) (density * 40);
        monthHeaderHeight = (int) (density * 40);
        weekHeaderHeight = (int) (density * 40);
        monthTextSize = (int) (18 * density);
        chargeTextSize = (int) (10 * density);
        monthSpacing = 60 * density;

        // startDate and endDate both default to now, so getMonthCount gives 1 until setDateMsg
        // supplies a range.
        calendar = Calendar.getInstance();
        startDate = new Date();
        endDate = new Date();
        AppUtils.initCalendar(calendar);
        typedArray.recycle();
    }

    /**
     * The labels are in Sunday-first order, matching getFirstWeekdayOffset, which puts Sunday in
     * column 0.
     */
    final int daysPerWeek = 7;
    final String[] weekNames = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Drawing cursor: onDraw resets it to -scrollOffset, and each title, weekday row, week row and
     * month gap then moves it down.
     */
    private float currentY;
    // 滚动的距离
    private float scrollOffset;
    Date startDate;
    Date endDate;
    Date selectedDate;
    /**
     * Dates as strings in DateUtils.getDateFormat() form; only days found here become tap targets.
     */
    List<String> markedDates = new ArrayList<>();

    /**
     * Clears dayRects so tap targets from the old range are dropped, and the next onDraw refills
     * it; list must not be null, because addAll is called on it.
     */
    public void setDateMsg(Date startDate, Date endDate, List<String> list) {
        this.startDate = startDate;
        this.endDate = endDate;
        markedDates.clear();
        markedDates.addAll(list);
        dayRects.clear();
        invalidate();
    }

    public void setDayCharges(SparseBooleanArray dayCharges) {
        // The clone keeps later changes to the caller's array from affecting drawing;
        // postInvalidate allows this call from a non-UI thread.
        this.dayChargeFlags = dayCharges.clone();
        postInvalidate();
    }

    public void setSelDate(Date selectedDate) {
        this.selectedDate = selectedDate;
        invalidate();
    }

    /**
     * Counts months inclusively: a start in month index 2 and an end in month index 1 of the next
     * year give 1*12 + 1 - 2 + 1 = 12. Returns 1 when endDate is null.
     */
    private int getMonthCount() {
        int monthCount = 1;
        if (endDate != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(endDate);
            monthCount = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
            monthCount = monthCount * 12 + endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH) + 1;
        }
        return monthCount;
    }

    RectF monthRect = new RectF();
    RectF weekRect = new RectF();
    RectF dayRect = new RectF();
    /**
     * Tap targets keyed by each marked day's Date, in view coordinates that already include the
     * current scroll; stored rectangles are updated in place on each draw.
     */
    Map<Date, RectF> dayRects = new HashMap<>();


    @Override
    protected void onDraw(Canvas canvas) {
        // The first month is drawn from startDate and the last from endDate; a middle month starts
        // from the first of startDate's month plus its index. With only one month, only the first
        // branch runs, and every later month is preceded by monthSpacing.
        currentY = -scrollOffset;
        int monthCount = getMonthCount();
        for (int month = 0; month < monthCount; month++) {
            if (month == 0) {
                calendar.setTime(startDate);
                drawMonth(canvas, calendar);
            } else if (month == monthCount - 1) {
                currentY += monthSpacing;
                calendar.setTime(endDate);
                drawMonth(canvas, calendar);
            } else {
                currentY += monthSpacing;
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, month);
                drawMonth(canvas, calendar);
            }
        }
    }

    /**
     * The order matters: each step draws at currentY and then advances it, so the title, the
     * weekday row and the grid stack downward.
     */
    private void drawMonth(Canvas canvas, Calendar calendar) {
        drawMonthTitle(canvas, calendar);
        drawWeekHeader(canvas);
        drawDays(canvas, calendar);
    }

    private void drawMonthTitle(Canvas canvas, Calendar calendar) {
        monthRect.set(0, currentY, getWidth(), currentY + monthHeaderHeight);
        paint.setTextSize(monthTextSize);
        paint.setColor(dayTextColor);
        drawCenteredText(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月"), canvas, monthRect, paint);
        currentY += monthHeaderHeight;
    }

    private void drawWeekHeader(Canvas canvas) {
        // This is integer division, so a width of 1000 gives 142 px cells and leaves the rightmost
        // 6 px empty.
        float cellWidth = getWidth() / daysPerWeek;
        float cellHeight = this.cellHeight;

        // 绘制星期标题
        paint.setTextSize(dayTextSize);
        paint.setColor(weekTextColor);
        for (int i = 0; i < weekNames.length; i++) {
            weekRect.set(i * cellWidth, currentY, (i + 1) * cellWidth, currentY + cellHeight);
            drawCenteredText(weekNames[i], canvas, weekRect, paint);
        }
        // Labels are drawn cellHeight tall but the cursor moves by weekHeaderHeight; init gives
        // both the same value.
        currentY += weekHeaderHeight;
    }

    private void drawDays(Canvas canvas, Calendar calendar) {
        float cellWidth = getWidth() / daysPerWeek;
        float cellHeight = this.cellHeight;
        // getFirstWeekdayOffset sets the calendar to day 1, and the loop then sets every day in
        // turn, so the caller's calendar ends on the month's last day.
        int maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstWeekdayOffset = getFirstWeekdayOffset(calendar);
        // 绘制具体日期
        for (int i = 1; i <= maximum; i++) {
            // The column comes from the weekday offset and the row from currentY; dayRect is
            // shared and overwritten for every day.
            dayRect.set(firstWeekdayOffset * cellWidth, currentY, (firstWeekdayOffset + 1) * cellWidth, currentY + cellHeight);
            calendar.set(Calendar.DAY_OF_MONTH, i);
            Date date = calendar.getTime();
            // Unmarked days are drawn in weekTextColor and never enter dayRects, so taps on them
            // are ignored.
            if (isUnmarked(date)) {
                paint.setColor(weekTextColor);
            } else {
                paint.setColor(dayTextColor);
                // The selection must equal the built Date to the millisecond, so its time of day
                // has to match that of the date the calendar was set from.
                if (selectedDate != null && selectedDate.equals(date)) {
                    Paint brush = new Paint(paint);
                    brush.setColor(markerColor);
                    brush.setStyle(Paint.Style.FILL);
                    // The radius is a third of the shorter side: a 142 by 80 cell gives about 26.7
                    // px.
                    canvas.drawCircle(dayRect.centerX(), dayRect.centerY(), Math.min(dayRect.width(), dayRect.height()) / 3, brush);
                    paint.setColor(Color.WHITE);
                }
                // A copy is stored because dayRect is reused for the next day.
                if (!dayRects.containsKey(date)) {
                    RectF clone = new RectF(dayRect);
                    dayRects.put(date, clone);
                } else {
                    dayRects.get(date).set(dayRect);
                }
            }
            drawCenteredText(String.valueOf(i), canvas, dayRect, paint);
            // Looked up by the yyyymmdd key from getDayKey; days with no entry default to false.
            boolean hasCharge = dayChargeFlags.get(getDayKey(calendar), false);
            if (hasCharge) {
                // A 2*gap square sits on the cell's bottom edge and is centered horizontally; a 30
                // px day text gives gap 10 and a 20 by 20 dot.
                int gap = dayTextSize/3;
                dotDrawable.setBounds((int) dayRect.centerX() - gap, (int) dayRect.bottom - gap*2, (int) dayRect.centerX() + gap, (int) dayRect.bottom);
                dotDrawable.draw(canvas);
            }
            firstWeekdayOffset++;
            // After Saturday the column wraps to 0 and the row advances, except after the last
            // day. The cursor therefore stays at the top of the last row, and the next month's
            // monthSpacing is added from there.
            if (firstWeekdayOffset > 6) {
                firstWeekdayOffset = 0;
                if (i != maximum) {
                    currentY += cellHeight;
                }
            }
        }
    }

    /**
     * Packs the date as yyyymmdd: year y, zero-based month 4 and day 9 give y*10000 + 509; keys
     * passed to setDayCharges must use the same packing.
     */
    private int getDayKey(Calendar calendar) {
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        return y * 10000 + m * 100 + d;
    }

    /**
     * 日期未标记，不可点击
     */
    private boolean isUnmarked(Date date) {
        // Compared as strings, so the marked list must use exactly the format of
        // DateUtils.getDateFormat().
        return !markedDates.contains(DateUtils.getDateFormat().format(date));
    }

    /**
     * 串行时间当月第一天在整周的位置
     */
    private int getFirstWeekdayOffset(Calendar calendar) {
        // Side effect: the calendar moves to day 1; DAY_OF_WEEK 1 (Sunday) to 7 maps to 0 to 6.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return (calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /**
     * Adds up each month's title, weekday row, gap and week rows, plus two extra rows after the
     * last month, then subtracts the view height. It returns 0 when the content fits, and it
     * reuses the shared calendar field.
     */
    private float getMaxScrollY() {
        float maxScrollY = 0;
        int monthCount = getMonthCount();
        for (int month = 0; month < monthCount; month++) {
            if (month == 0) {
                maxScrollY += monthHeaderHeight + weekHeaderHeight + cellHeight * getWeekCount(startDate);

            } else if (month == monthCount - 1) {
                maxScrollY += monthHeaderHeight + weekHeaderHeight + monthSpacing + cellHeight * getWeekCount(endDate) + cellHeight * 2;
            } else {
                maxScrollY += monthHeaderHeight + weekHeaderHeight + monthSpacing;
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, month);
                maxScrollY += cellHeight * getWeekCount(calendar.getTime());
            }
        }
        int height = getMeasuredHeight();
        if (maxScrollY > height) {
            maxScrollY = maxScrollY - height;
        } else {
            maxScrollY = 0;
        }
        return maxScrollY;
    }

    /**
     * Counts rows the way drawDays advances: a 30-day month starting on Sunday wraps after days 7,
     * 14, 21 and 28, giving 5 rows.
     */
    private int getWeekCount(Date date) {
        calendar.setTime(date);
        int firstWeekdayOffset = getFirstWeekdayOffset(calendar);
        int maximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int weekCount = 1;
        for (int i = 1; i <= maximum; i++) {
            firstWeekdayOffset++;
            if (firstWeekdayOffset > 6) {
                firstWeekdayOffset = 0;
                if (i != maximum)
                    weekCount++;
            }
        }
        return weekCount;
    }

    /**
     * Centers the text vertically: metrics.top is negative, so for a box from 0 to 80 with top -28
     * and bottom 8 the baseline is 0 + (80 - 8 - 28)/2 + 28 = 50.
     */
    protected void drawCenteredText(String text, Canvas canvas, RectF bounds, Paint paint) {
        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baselineY = bounds.top + (bounds.bottom - bounds.top - metrics.bottom + metrics.top) / 2 - metrics.top;
            canvas.drawText(text, bounds.centerX(), baselineY, paint);
        }
    }

    /**
     * A copy of the paint is used so that chargeTextSize does not change the shared paint; the
     * text baseline sits on the bottom edge.
     */
    protected void drawBottomText(String text, Canvas canvas, RectF bounds, Paint paint) {
        if (!TextUtils.isEmpty(text)) {
            Paint smallPaint = new Paint(paint);
            smallPaint.setTextSize(chargeTextSize);
            canvas.drawText(text, bounds.centerX(), bounds.bottom, smallPaint);
        }
    }

    /**
     * Taps are found by a linear search over dayRects and the first containing rectangle wins;
     * taps on gaps or unmarked days send nothing.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            Date tempDate = null;
            Iterator<Map.Entry<Date, RectF>> iterator = dayRects.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Date, RectF> entry = iterator.next();
                RectF rect = entry.getValue();
                if (x >= rect.left && x <= rect.right
                        && y >= rect.top && y <= rect.bottom) {
                    tempDate = entry.getKey();
                    break;
                }
            }
            if (tempDate != null && listener != null) {
                listener.onDateSelected(tempDate);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A zero-duration scroll from the current offset by distanceY; a finger moving up
            // gives a positive distanceY and increases the offset.
            scroller.startScroll((int) 0, (int) scrollOffset, (int) 0, (int) distanceY, 0);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated so that an upward swipe increases the offset, with the fling
            // bounded to 0 through getMaxScrollY.
            scroller.fling((int) 0, (int) scrollOffset, (int) 0, -(int) velocityY, 0, 0, 0, (int) getMaxScrollY());
            postInvalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture, so the later move and up events reach the
            // detector.
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, its Y becomes scrollOffset; past either bound the offset is
        // clamped and no further frame is requested.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            float maxScrollY = getMaxScrollY();
            if (scrollOffset > 0) {
                if (Math.abs(scrollOffset) > maxScrollY) {
                    scrollOffset = maxScrollY;
                    return;
                }
            } else if (scrollOffset < 0) {
                scrollOffset = 0;
                return;
            }
            postInvalidate();
        }
    }

    /**
     * The listener may be null; the tap handler checks for it before calling.
     */
    OnDatePickerListener listener;

    /**
     * Keyed by getDayKey values; setDayCharges replaces it with a copy.
     */
    private SparseBooleanArray dayChargeFlags = new SparseBooleanArray();

    public interface OnDatePickerListener {
        void onDateSelected(Date date);
    }

}
