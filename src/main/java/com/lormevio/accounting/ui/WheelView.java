/*
 * Keeps one scroll offset in pixels that drags, flings, taps and setCurrentPos all move, and
 * onDraw lays every item out from it. settle rounds the offset to the nearest item, snaps there
 * with the OverScroller and calls select. select is the path for a settle or setCurrentPos to
 * change currentPos, and it notifies the listener. Scroll animations run through computeScroll,
 * which feeds the scroller's position back into offset and settles when it finishes. With cycling
 * the offset is unbounded and wrap maps any index into the data; without it clampOffset holds the
 * offset between the first and last item.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: the texts scroll under a centre band and the one in the band is the
 * current item. A drag or fling settles on the nearest item; the listener hears each settled
 * change of item, whether it came from the finger or from {@link #setCurrentPos}. With cycling
 * allowed the list wraps around.
 */
public class WheelView extends View {

    /**
     * Rows the measured height holds; the middle one is the band.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final List<String> data = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFling;
    private final float textSize;
    private final float selectedTextSize;
    /**
     * 2.6 times the text size: 15sp at density 2 gives 30px text and 78px rows.
     */
    private final int itemHeight;
    private boolean allowCycle = true;
    /** Scroll position in pixels: item i sits in the band at offset i * itemHeight. */
    private float offset;
    /**
     * Index into data of the selected item; 0 while the data is empty.
     */
    private int currentPos;
    /**
     * Y of the previous touch event, the base for each drag step.
     */
    private float lastY;
    /**
     * Y where the touch began, used only for the touch slop test.
     */
    private float downY;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private OnSelectListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFling = config.getScaledMinimumFlingVelocity();
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics());
        selectedTextSize = textSize * 1.15f;
        itemHeight = (int) (textSize * 2.6f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xFFE5E5E5);
        linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    public void setOnDateSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setAllowCycle(boolean allowCycle) {
        this.allowCycle = allowCycle;
        invalidate();
    }

    /** New texts; the current position is kept where it still exists, else moved to the last. */
    public void setData(List<String> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        // Stops any running scroll so computeScroll can't write an old position over the new
        // offset.
        scroller.forceFinished(true);
        // A shorter list clamps the old position: position 7 with 5 new items becomes 4.
        currentPos = data.isEmpty() ? 0 : Math.min(currentPos, data.size() - 1);
        // Jumps straight to the item; the listener is not called even when the position changed.
        offset = currentPos * itemHeight;
        invalidate();
    }

    public void setItems(List<String> items) {
        setData(items);
    }

    public List<String> getWheelData() {
        return data;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public String getCurrentText() {
        return data.isEmpty() ? "" : data.get(currentPos);
    }

    public void setCurrentPos(int pos) {
        setCurrentPos(pos, false);
    }

    /** Moves to the item, scrolling there when {@code smooth}; a position outside the data is ignored. */
    public void setCurrentPos(int pos, boolean smooth) {
        if (pos < 0 || pos >= data.size()) {
            return;
        }
        scroller.forceFinished(true);
        // A view not laid out yet has nothing to animate, so it jumps instead.
        if (smooth && getHeight() > 0) {
            int from = Math.round(offset);
            // Scrolls by the pixel gap from the rounded offset to the target item; computeScroll
            // then carries offset along.
            scroller.startScroll(0, from, 0, pos * itemHeight - from);
            postInvalidateOnAnimation();
        } else {
            offset = pos * itemHeight;
            invalidate();
        }
        // The listener hears the change at once, before a smooth scroll arrives.
        select(pos);
    }

    /** Moves to the item with this text; an unknown text is ignored. */
    public void setCurrentPos(String text, boolean smooth) {
        // indexOf gives -1 for a text not in the list, which the range check drops; with repeated
        // texts the first one wins.
        setCurrentPos(data.indexOf(text), smooth);
    }

    private void select(int pos) {
        // Only a real change reaches the listener, so settling again on the same item is silent.
        if (pos != currentPos) {
            currentPos = pos;
            if (listener != null) {
                listener.onSelect();
            }
        }
    }

    private int wrap(int index) {
        int n = data.size();
        // The added n turns Java's negative remainder positive: with 12 items index -1 gives 11
        // and 13 gives 1.
        return ((index % n) + n) % n;
    }

    private float clampOffset(float value) {
        // Cycling needs no bounds because wrap maps every index; otherwise offset stays from 0 to
        // the last item, e.g. 0 to 312 for five 78px rows.
        if (allowCycle || data.isEmpty()) {
            return value;
        }
        return Math.max(0, Math.min(value, (data.size() - 1) * itemHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five rows plus padding (5 * 78 = 390px) and about six text sizes across;
        // resolveSize lets an exact or at-most size from the parent win.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = resolveSize((int) (textSize * 6), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float bandTop = centerY - itemHeight / 2f;
        canvas.drawLine(0, bandTop, getWidth(), bandTop, linePaint);
        canvas.drawLine(0, bandTop + itemHeight, getWidth(), bandTop + itemHeight, linePaint);
        if (data.isEmpty()) {
            return;
        }
        // The row at or just above the band, less two rows above it and one spare for a
        // part-visible row: offset 390 with 78px rows gives 5 - 2 - 1 = 2, so items 2 to 9 are
        // drawn.
        int first = (int) Math.floor(offset / itemHeight) - VISIBLE_ITEMS / 2 - 1;
        int last = first + VISIBLE_ITEMS + 2;
        for (int i = first; i <= last; i++) {
            // Without cycling, rows past either end stay blank; with cycling wrap fills them from
            // the other end.
            if (!allowCycle && (i < 0 || i >= data.size())) {
                continue;
            }
            // Item offset / itemHeight lands exactly on the centre line; each other item sits a
            // whole row per index away.
            float y = centerY + i * itemHeight - offset;
            float distance = Math.abs(y - centerY) / itemHeight;
            // The selected look follows the drawn position, not currentPos, so the highlight moves
            // with the finger.
            boolean selected = distance < 0.5f;
            textPaint.setTextSize(selected ? selectedTextSize : textSize);
            textPaint.setColor(selected ? 0xFF333333 : 0xFF999999);
            // Fades a quarter per row from the band, never under 30%: two rows out gives 0.5,
            // alpha 127. It must follow setColor, which sets the alpha too.
            textPaint.setAlpha((int) (255 * Math.max(0.3f, 1f - distance * 0.25f)));
            // Ascent is negative and descent positive, so this centres the glyphs vertically on y.
            float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(data.get(wrap(i)), centerX, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the down event means the rest of that gesture isn't sent here.
        if (data.isEmpty() || !isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a fling or snap so the finger takes over where the wheel is now.
                scroller.forceFinished(true);
                lastY = downY = event.getY();
                dragging = false;
                // Keeps a scrolling parent from taking the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop doesn't scroll, so a tap stays a tap.
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // A finger moving up (smaller y) raises offset and brings later items into the
                    // band.
                    offset = clampOffset(offset + lastY - event.getY());
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFling) {
                        // With cycling the fling range is half of int's range each way, in effect
                        // unbounded; without it, from the first to the last item.
                        int min = allowCycle ? Integer.MIN_VALUE / 2 : 0;
                        int max = allowCycle ? Integer.MAX_VALUE / 2 : (data.size() - 1) * itemHeight;
                        // Negated because a downward finger (positive y velocity) must lower
                        // offset.
                        scroller.fling(0, Math.round(offset), 0, (int) -velocity, 0, 0, min, max);
                        postInvalidateOnAnimation();
                    } else {
                        settle();
                    }
                } else {
                    // A tap above or below the band moves by that many items.
                    int steps = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    offset = clampOffset(offset + steps * itemHeight);
                    settle();
                }
                recycleTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps to an item so the wheel never rests between two.
                settle();
                recycleTracker();
                return true;
            default:
                return true;
        }
    }

    private void recycleTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Scrolls to the nearest item and selects it. */
    private void settle() {
        // Offset 200 with 78px rows rounds 2.56 to index 3, target 234.
        int index = Math.round(offset / itemHeight);
        int target = index * itemHeight;
        int from = Math.round(offset);
        // Already on the item: no scroll is started, which also ends the computeScroll cycle.
        if (from != target) {
            scroller.startScroll(0, from, 0, target - from);
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
        // Cycling wraps the raw index (-1 with 12 items picks 11); otherwise it is clamped into
        // the data.
        select(allowCycle ? wrap(index) : Math.max(0, Math.min(index, data.size() - 1)));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Clamped again, for the non-cycling case.
            offset = clampOffset(scroller.getCurrY());
            if (scroller.isFinished()) {
                // settle snaps to the exact item; after a snap it finds the offset already there
                // and stops.
                settle();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    public interface OnSelectListener {
        void onSelect();
    }
}
