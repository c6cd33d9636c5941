/*
 * Draws a vertically scrolling calendar from the month of startDate to the month of endDate,
 * labelling the bill and repayment days, greying dates outside minDate..maxDate or after today,
 * and circling the selected date. setDateMsg must be called before the first draw, since onDraw
 * and the day checks read those dates directly. onDraw walks the months top to bottom with the
 * shared drawY cursor and records each enabled day's cell in dayRects, where taps are matched and
 * reported through OnDatePickerListener. Scrolls and flings move scrollOffset through a
 * ScrollerCompat, and computeScroll keeps it between 0 and getMaxScrollY.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.DateUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreditPayDatePicker extends View {

    /**
     * selectedDate, billDate and repayDate are matched with Date.equals, so they mark a cell only
     * when its millisecond value is identical.
     */
    Date startDate, endDate, billDate, repayDate, minDate, maxDate, selectedDate;

    private Calendar calendar;

    final int columnCount = 7;

    /**
     * Starts on Sunday to match getFirstWeekday, which puts Sunday in column 0.
     */
    final String[] weekLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};

    private int titleTextSize;
    private int dayTextSize;
    private int labelTextSize;
    private float title_h;

    private float rowHeight;

    private int headerColor, dayColor, weekColor, selectedColor;

    private int headerTextSize;
    private float week_h;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int gridPadding;

    private float monthGap;

    private ScrollerCompat scroller;
    private GestureDetectorCompat gestureDetector;

    private float scrollOffset;

    RectF titleRect = new RectF(), weekRect = new RectF(), dayRect = new RectF();
    /**
     * Cell bounds of the enabled days from the last draw, keyed by date; cleared when new dates
     * are set so cells from a previous range can't be tapped.
     */
    Map<Date, RectF> dayRects = new HashMap<>();

    public CreditPayDatePicker(Context context) {
        super(context);
        init(context, null);
    }

    public CreditPayDatePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CreditPayDatePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    OnDatePickerListener listener;

    public void setOnDatePickerListener(OnDatePickerListener listener) {
        this.listener = listener;
    }

    private void init(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = ScrollerCompat.create(context);
        gestureDetector = new GestureDetectorCompat(context,
                gestureListener);

        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.CalendarPicker);
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        SkinResources resources = SkinManager.getInstance().getResourceManager();
        int text_primary = resources.getColor("skin_color_text_primary");
        int text_second = resources.getColor("skin_color_text_second");
        int text_third = resources.getColor("skin_color_text_third");
        // -1 is treated as a colour the skin does not supply, falling back to the app colour
        // resource; styled attributes read below override either.
        if (text_primary == -1) {
            text_primary = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        if (text_second == -1) {
            text_second = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        if (text_third == -1) {
            text_third = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        }
        headerColor = a.getColor(R.styleable.CalendarPicker_headerColor, text_primary);
        headerTextSize = a
                .getDimensionPixelSize(
                        R.styleable.CalendarPicker_headerTextSize,
                        res.getDimensionPixelSize(R.dimen.CalendarPickerTitleTextSize));
        dayTextSize = a.getDimensionPixelSize(R.styleable.CalendarPicker_dayTextSize,
                res.getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));
        dayColor = a.getColor(R.styleable.CalendarPicker_dayColor, text_primary);
        weekColor = a.getColor(R.styleable.CalendarPicker_weekColor, text_second);
        selectedColor = a.getColor(R.styleable.CalendarPicker_selectedColor, text_third);

        // dp values scaled by display density, e.g. 40 dp becomes 120 px at density 3.
        rowHeight = (int) (40 * density);
        title_h = (int) (40 * density);
        week_h = (int) (40 * density);
        titleTextSize = (int) (18 * density);
        labelTextSize = (int) (10 * density);

        monthGap = 60 * density;

        calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);

        a.recycle();
    }

    public void setDateMsg(Date startDate, Date endDate, Date billDate, Date repayDate, Date minDate, Date maxDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.billDate = billDate;
        this.repayDate = repayDate;
        this.minDate = minDate;
        this.maxDate = maxDate;
        dayRects.clear();
        invalidate();
    }

    public void setSelDate(Date selDate) {
        this.selectedDate = selDate;
        invalidate();
    }

    /**
     * Counts months inclusive of both ends. Example: start month index 10 and end month index 1 of
     * the next year give 1*12 + 1 - 10 + 1 = 4. With no endDate a single month is drawn.
     */
    private int getMonthCount() {
        int count = 1;//至少有1个月，需要去创建当前月
        if (endDate != null) {
            Calendar startMonth = Calendar.getInstance();
            startMonth.setTime(startDate);
            Calendar endMonth = Calendar.getInstance();
            endMonth.setTime(endDate);
            count = (endMonth.get(Calendar.YEAR) - startMonth.get(Calendar.YEAR)) * 12 +
                    endMonth.get(Calendar.MONTH) - startMonth.get(Calendar.MONTH) + 1;
        }
        return count;
    }

    // Current y position while drawing.
    private float drawY;

    @Override
    protected void onDraw(Canvas canvas) {
        // Starting at -scrollOffset shifts all content up by the scroll amount; rows above the top
        // are simply drawn off-canvas.
        drawY = -scrollOffset;
        int count = getMonthCount();
        for (int i = 0; i < count; i++) {
            if (i == 0) {//第一个月
                calendar.setTime(startDate);
                drawMonth(canvas, calendar);
            } else if (i == count - 1) {//最后一个月
                drawY += monthGap;//月间距
                calendar.setTime(endDate);
                drawMonth(canvas, calendar);
            } else {
                drawY += monthGap;//月间距
                // Middle months are stepped i months from day 1 of the start month; the first and
                // last months take their month from startDate and endDate.
                calendar.setTime(startDate);
                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.MONTH, i);
                drawMonth(canvas, calendar);
            }
        }
    }

    private void drawMonth(Canvas canvas, Calendar calendar) {
        drawMonthTitle(canvas, calendar);

        drawWeekHeader(canvas);

        drawDays(canvas, calendar);
    }

    private void drawMonthTitle(Canvas canvas, Calendar calendar) {
        titleRect.set(0, drawY, getWidth(), drawY + title_h);

        paint.setTextSize(titleTextSize);
        paint.setColor(dayColor);
        this.drawCenteredText(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月"), canvas, titleRect, paint);

        drawY += title_h;
    }

    private void drawWeekHeader(Canvas canvas) {
        float width = getWidth() / columnCount;
        float height = rowHeight;

        paint.setTextSize(dayTextSize);
        paint.setColor(weekColor);

        for (int i = 0; i < weekLabels.length; i++) {
            weekRect.set(width * i, drawY, width * (i + 1), drawY + height);
            drawCenteredText(weekLabels[i], canvas, weekRect, paint);
        }
        drawY += week_h;
    }

    /**
     * week is the column of the current day (0 = Sunday). It wraps to 0 and drawY moves down one
     * row after Saturday, except after the last day, so the next month's gap starts right below
     * the final row. getFirstWeekday moves calendar to day 1 and the loop then sets each day in
     * turn.
     */
    private void drawDays(Canvas canvas, Calendar calendar) {
        float width = getWidth() / columnCount;
        float height = rowHeight;

        int count = calendar.getActualMaximum(Calendar.DATE);
        int week = getFirstWeekday(calendar);
        for (int j = 1; j <= count; j++) {
            dayRect.set(width * week, drawY, width * (week + 1), drawY + height);
            calendar.set(Calendar.DATE, j);
            Date date = calendar.getTime();
            // Disabled days get the grey week colour and keep their labels but are not added to
            // dayRects, so tapping them selects nothing.
            if (isDisabled(date)) {
                paint.setColor(weekColor);
                boolean isBillDay = isBillDay(date);
                if (isBillDay) {
                    paint.setColor(weekColor);
                    drawLabel("账单日", canvas, dayRect, paint);
                } else if (isRepayDay(date)) {
                    paint.setColor(weekColor);
                    drawLabel("还款日", canvas, dayRect, paint);
                }
            } else {
                boolean isBillDay = isBillDay(date);
                if (isBillDay) {
                    paint.setColor(dayColor);
                    drawLabel("账单日", canvas, dayRect, paint);
                } else if (isRepayDay(date)) {
                    paint.setColor(dayColor);
                    drawLabel("还款日", canvas, dayRect, paint);
                } else {
                    paint.setColor(dayColor);
                }

                if (selectedDate != null) {
                    if (selectedDate.equals(date)) {
                        Paint selectedPaint = new Paint(paint);
                        selectedPaint.setColor(selectedColor);
                        selectedPaint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(dayRect.centerX(), dayRect.centerY()
                                , Math.min(dayRect.width(), dayRect.height()) / 3, selectedPaint);
                        // White number drawn over the filled circle.
                        paint.setColor(0xffffffff);
                    }
                }

                // Reusing the stored RectF keeps each cell in step with the current scroll
                // position without allocating a new rect on every frame.
                if (!dayRects.containsKey(date)) {
                    RectF rect = new RectF(dayRect);
                    dayRects.put(date, rect);
                } else {
                    RectF rect = dayRects.get(date);
                    rect.set(dayRect);
                }
            }
            drawCenteredText(String.valueOf(j), canvas, dayRect, paint);

            week++;
            if (week > 6 && j != count) {
                week = 0;
                drawY += height;
            }
        }
    }

    /**
     * Compares against today at midnight, so today stays selectable and every later day is
     * disabled; minDate and maxDate must be non-null.
     */
    private boolean isDisabled(Date date) {
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        // 早于最小日期、晚于最大日期或晚于今天的日期不可选
        return date.before(minDate) || date.after(maxDate) || date.after(calendar.getTime());
    }

    private boolean isBillDay(Date date) {
        return billDate.equals(date);
    }

    private boolean isRepayDay(Date date) {
        return repayDate.equals(date);
    }

    /**
     * Moves calendar to day 1 and maps DAY_OF_WEEK, Sunday 1 through Saturday 7, to columns 0
     * through 6.
     */
    private int getFirstWeekday(Calendar calendar) {
        calendar.set(Calendar.DATE, 1);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Adds up content height the way onDraw lays it out (title, week header, month gap after the
     * first month, rows), plus two extra rows after the last month, then subtracts the measured
     * height; content shorter than the view gives 0.
     */
    private float getMaxScrollY() {
        int count = getMonthCount();
        float max = 0;
        float v;
        for (int i = 0; i < count; i++) {
            v = title_h + max + week_h;
            if (i == 0) {
                max = v + rowHeight * getRowCount(startDate);
            } else if (i == count - 1) {
                max = v + monthGap + rowHeight * getRowCount(endDate) + this.rowHeight * 2;
            } else {
                max = v + monthGap;
                // Overwrites the calendar field that onDraw also uses; onDraw resets it with
                // setTime before every month.
                calendar.setTime(startDate);
                calendar.set(Calendar.DATE, 1);
                calendar.add(Calendar.MONTH, i);
                int rowCount = getRowCount(calendar.getTime());
                max += rowCount * rowHeight;
            }
        }

        int height = getMeasuredHeight();
        max = max > height ? max - height : 0;
        return max;
    }

    /**
     * Example: a 31-day month starting on Saturday (weekday 6) wraps after days 1, 8, 15, 22 and
     * 29, giving 6 rows; a wrap on the last day adds no row.
     */
    private int getRowCount(Date first) {
        calendar.setTime(first);
        int weekday = getFirstWeekday(calendar);
        int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int rowCount = 1;
        for (int j = 1; j <= actualMaximum; j++) {
            weekday++;
            if (weekday > 6) {
                weekday = 0;
                if (j != actualMaximum) {
                    rowCount++;
                }
            }
        }
        return rowCount;
    }

    protected void drawCenteredText(String text, Canvas canvas, RectF rect,
                                    Paint paint) {
        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Centres the ascent-to-descent box in rect: fontMetrics.top is negative, so
            // subtracting it moves from the box's top edge down to the baseline.
            float y = rect.top
                    + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top)
                    / 2 - fontMetrics.top;
            canvas.drawText(text, rect.centerX(), y, paint);
        }
    }

    protected void drawLabel(String label, Canvas canvas, RectF rect, Paint paint) {
        if (!TextUtils.isEmpty(label)) {
            // A copy keeps the small label size out of the shared paint used for the day number
            // drawn next; a baseline at rect.bottom puts the label along the cell's bottom edge.
            Paint p = new Paint(paint);
            p.setTextSize(labelTextSize);
            canvas.drawText(label, rect.centerX(), rect.bottom, p);
        }
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            Date date = null;

            // Only enabled days are in dayRects, so taps on disabled days, blank cells, headers or
            // gaps find no date and notify nothing.
            for (Map.Entry<Date, RectF> entry : dayRects.entrySet()) {
                RectF rect = entry.getValue();
                if (x >= rect.left && x <= rect.right &&
                        y >= rect.top && y <= rect.bottom) {
                    date = entry.getKey();
                    break;
                }
            }
            if (date != null && listener != null) {
                listener.onDateSelected(date);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A zero-duration scroll makes the next computeScroll jump scrollOffset by distanceY,
            // which is positive when the finger moves up and so scrolls toward later months.
            scroller.startScroll(0, (int) scrollOffset, 0, (int) distanceY, 0);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because a downward fling (positive velocityY) must reduce the
            // offset; the fling is bounded to 0..getMaxScrollY.
            scroller.fling(0, (int) scrollOffset, 0, -(int) velocityY, 0, 0, 0, (int) getMaxScrollY());
            postInvalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here lets the detector go on to report taps, scrolls and flings for
            // the gesture.
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Clamps the offset to 0..maxScroll; redraws are requested only while the offset stays in
        // range, so reaching either edge stops the redraw loop.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            float maxScroll = getMaxScrollY();
            if (scrollOffset > 0) {
                if (Math.abs(scrollOffset) > maxScroll) {
                    scrollOffset = maxScroll;
                } else {
                    postInvalidate();
                }
            } else if (scrollOffset < 0) {
                scrollOffset = 0;
            } else {
                postInvalidate();
            }
        }
    }

    public interface OnDatePickerListener {
        void onDateSelected(Date date);
    }

}
