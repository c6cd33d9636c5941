/*
 * Draws a rounded track and a bar whose length is the stored fraction of the width. setProgress
 * either sets the fraction at once or animates it from 0 to the clamped target over 600 ms,
 * redrawing on each step.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal rounded progress bar for a fraction (0..1), optionally filling up with an animation.
 */
public class HProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;

    public HProgressView(Context context) {
        this(context, null);
    }

    public HProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x33000000);
        barPaint.setColor(0xFF7ED321);
    }

    public void setProgress(float progress, boolean animate) {
        // Clamped to 0..1 before use, e.g. 1.5 becomes 1.
        float target = Math.max(0, Math.min(1, progress));
        if (!animate) {
            this.progress = target;
            invalidate();
            return;
        }
        // The animation always starts from 0, not from the current value, so the bar refills from
        // empty.
        ValueAnimator animator = ValueAnimator.ofFloat(0, target);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                HProgressView.this.progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // Track and bar share the rect with only the right edge moved, e.g. 0.25 of 400 px ends at
        // 100; a zero-length bar is skipped.
        rect.right = getWidth() * progress;
        if (rect.right > 0) {
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
    }
}
