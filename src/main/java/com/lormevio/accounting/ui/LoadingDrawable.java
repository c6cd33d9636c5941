/*
 * Draws three dots spaced evenly across the bounds. A repeating animator moves a shared progress
 * value from 0 to 1, and each update redraws the dots at a size set by their phase offset. The
 * dots only animate between start and stop.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A loading indicator: three dots in a row that grow and shrink one after the other while
 * running.
 */
public class LoadingDrawable extends Drawable implements Animatable {
    private static final int DOT_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs from 0 to 1 over 900 ms, linearly and without end, so progress is the position within
     * one cycle.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float progress;

    public LoadingDrawable(int color) {
        paint.setColor(color);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        float step = bounds.width() / (float) DOT_COUNT;
        // Each dot gets a cell of the width, and its largest radius is 80% of half the cell's
        // smaller side. At the intrinsic 72x24, the cell is 24 wide and the largest radius is 9.6.
        float maxRadius = Math.min(step, bounds.height()) / 2f * 0.8f;
        float cy = bounds.exactCenterY();
        for (int i = 0; i < DOT_COUNT; i++) {
            // Each dot peaks a third of a cycle after the one before it.
            float phase = (progress + (DOT_COUNT - i) / (float) DOT_COUNT) % 1f;
            // The scale rises linearly from 0.4 at phase 0 to 1.0 at phase 0.5 and falls back to
            // 0.4 at phase 1. At progress 0, the dots have phases 0, 2/3 and 1/3, so their scales
            // are 0.4, 0.8 and 0.8.
            float scale = 0.4f + 0.6f * (1f - Math.abs(phase * 2f - 1f));
            canvas.drawCircle(bounds.left + step * (i + 0.5f), cy, maxRadius * scale, paint);
        }
    }

    @Override
    public void start() {
        // A repeated start call leaves a running cycle alone instead of restarting it.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // Cancelling leaves progress at its last value, so the dots stay frozen at that size.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The paint uses anti-aliasing and its alpha can be changed, so the drawable reports
        // itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return 72;
    }

    @Override
    public int getIntrinsicHeight() {
        return 24;
    }
}
