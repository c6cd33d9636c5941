/*
 * Draws a filled circle sized to the smaller side of the bounds, with a white plus whose arm
 * length and stroke scale with the radius. A ValueAnimator runs from 0 to 360 degrees every 800 ms
 * with linear timing and repeats forever, storing the angle in rotation and invalidating. draw
 * turns only the plus by that angle about the centre.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * The "add a record" button: a plus in a filled circle. While started (the list is being pulled
 * down) the plus turns, and stop puts it back upright.
 */
public class AddIconDrawable extends Drawable implements Animatable {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float rotation;

    public AddIconDrawable() {
        circlePaint.setColor(0xFFEE4F4F);
        plusPaint.setColor(Color.WHITE);
        plusPaint.setStrokeCap(Paint.Cap.ROUND);
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is the plus's angle in degrees; draw reads it on the next
                // frame.
                rotation = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Bounds of 144 by 100 give a radius of 50, arms of 22.5 and a stroke of 6, so the plus
        // stays inside the circle at any size.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float arm = radius * 0.45f;
        plusPaint.setStrokeWidth(radius * 0.12f);
        // save and restore keep the rotation from tilting anything drawn on the canvas after this
        // drawable.
        canvas.save();
        canvas.rotate(rotation, cx, cy);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, plusPaint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, plusPaint);
        canvas.restore();
    }

    @Override
    public void start() {
        // Skipping an already started animator keeps a repeated start call from jumping the plus
        // back to 0 degrees.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
        // Cancel leaves the last angle in place, so it is reset here and redrawn upright.
        rotation = 0f;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        plusPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle takes the filter; the plus keeps its white paint.
        circlePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are transparent, so the drawable cannot report itself as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // This size, in pixels, is what a wrap_content view uses when no other bounds are given.
        return 144;
    }

    @Override
    public int getIntrinsicHeight() {
        return 144;
    }
}
