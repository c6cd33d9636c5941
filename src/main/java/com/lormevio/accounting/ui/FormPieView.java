/*
 * Draws a ring of slices, one per item, each sized by its share of the summed absolute money.
 * setData copies the items and either sets the drawn portion to full or animates it from 0 to 100
 * over 600 ms. onDraw cuts the slices off at the current portion, so during animation the ring
 * grows clockwise from the top.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lormevio.accounting.data.FormItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * The report's pie (a ring): one slice per item, sized by its money and drawn in its colour,
 * clockwise from the top. The animation progress (0 to 100) is how much of the ring is drawn.
 */
public class FormPieView extends View {
    private static final int EMPTY_COLOR = 0xFFE0E0E0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<FormItemData> items = new ArrayList<>();
    /**
     * Percent of the circle drawn, 0..100; starts full so data set without animation appears at
     * once.
     */
    private int animProgress = 100;
    private ValueAnimator animator;

    public FormPieView(Context context) {
        this(context, null);
    }

    public FormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Shows the items; with animate the ring is drawn in from the top.
     */
    public void setData(List<FormItemData> items, boolean animate) {
        // A copy is held, so later changes to the caller's list don't alter the pie; null becomes
        // an empty list.
        this.items = items == null ? new ArrayList<FormItemData>() : new ArrayList<>(items);
        if (animator != null) {
            // Stops an earlier animation so it cannot keep overwriting the progress.
            animator.cancel();
        }
        if (animate) {
            animator = ValueAnimator.ofInt(0, 100);
            animator.setDuration(600);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAnimProgress((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            setAnimProgress(100);
        }
    }

    public void setAnimProgress(int progress) {
        this.animProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // Stroke is 18% of the side; the radius subtracts it so the thick stroke stays within the
        // padded square.
        float stroke = size * 0.18f;
        paint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        double total = 0;
        for (FormItemData item : items) {
            // Absolute values are summed, so a negative amount takes a slice by its size.
            total += Math.abs(item.getMoney());
        }
        float visibleSweep = 360f * animProgress / 100f;
        // With no items or an all-zero total, a grey ring stands in, still following the
        // animation.
        if (total <= 0) {
            paint.setColor(EMPTY_COLOR);
            canvas.drawArc(oval, -90f, visibleSweep, false, paint);
            return;
        }
        float start = -90f;
        float drawn = 0f;
        for (FormItemData item : items) {
            float sweep = (float) (360.0 * Math.abs(item.getMoney()) / total);
            // The slice that reaches past the visible sweep is cut at it. Example: amounts 30 and
            // 70 at progress 50 give a 180° limit; the first slice takes 108° and the second is
            // cut from 252° to 72°.
            if (drawn + sweep > visibleSweep) {
                sweep = visibleSweep - drawn;
            }
            // Once the limit is reached, nothing is left to draw.
            if (sweep <= 0) {
                break;
            }
            paint.setColor(item.getColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
            drawn += sweep;
        }
    }
}
