/*
 * Draws two opposite stroked arcs with short arrowhead strokes, all rotated about the centre by
 * the current angle, and colours them by state. For state 3, setSyncState starts an endless linear
 * one-second spin from 0 to 360 degrees. For any other state it stops the spin and resets the
 * angle. Each animation frame stores the angle and redraws. Sizes come from the smaller side of
 * the bounds, so the icon stays round in any box.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * The cloud-sync icon: two circling arrows. States: 0 idle, 1 success (green), 2 failed (red),
 * 3 syncing (the arrows turn).
 */
public class SyncIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private final int normalColor;
    private float rotation;

    public SyncIconDrawable(Context context) {
        normalColor = 0xFF666666;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(normalColor);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is used directly as degrees for canvas.rotate.
                rotation = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setSyncState(Context context, int state) {
        if (state == 3) {
            // Checking isStarted keeps a repeated state 3 from restarting the spin from 0.
            if (!animator.isStarted()) {
                animator.start();
            }
        } else {
            animator.cancel();
            rotation = 0f;
        }
        // Any state other than 1 or 2, including 3 and unknown values, uses the grey normal
        // colour.
        paint.setColor(state == 1 ? 0xFF4CAF50 : state == 2 ? 0xFFEE4F4F : normalColor);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        // Every measure scales with the smaller side. For a 72 px box the stroke is 6 px and the
        // oval sits 14.4 px in from each side, leaving it 43.2 px across.
        float stroke = size / 12f;
        paint.setStrokeWidth(stroke);
        float inset = size * 0.2f;
        RectF oval = new RectF(bounds.exactCenterX() - size / 2 + inset, bounds.exactCenterY() - size / 2 + inset,
                bounds.exactCenterX() + size / 2 - inset, bounds.exactCenterY() + size / 2 - inset);
        // save and restore limit the rotation to this icon, so later drawing on the canvas is
        // unaffected.
        canvas.save();
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY());
        // Two 140-degree arcs starting at 20 and 200 degrees leave 40-degree gaps centred at the
        // right and left ends, where the heads are drawn.
        canvas.drawArc(oval, 20, 140, false, paint);
        canvas.drawArc(oval, 200, 140, false, paint);
        Path head = new Path();
        // Each head is one short line from a gap's midpoint, going 1.5 stroke widths out and 2
        // along. The two are mirrored through the centre, so both arrows turn the same way.
        head.moveTo(oval.left, oval.centerY());
        head.lineTo(oval.left - stroke * 1.5f, oval.centerY() - stroke * 2f);
        head.moveTo(oval.right, oval.centerY());
        head.lineTo(oval.right + stroke * 1.5f, oval.centerY() + stroke * 2f);
        canvas.drawPath(head, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // A fixed 72 pixels in both directions, not scaled by density.
        return 72;
    }

    @Override
    public int getIntrinsicHeight() {
        return 72;
    }
}
