/*
 * Draws a ring whose arc follows the shown fraction. setProgress sets that fraction at once, and
 * playAnimation moves it from 0 up to the stored progress over 800 ms, redrawing on each step.
 * onDraw turns the shown fraction into both the arc sweep and the rounded percentage.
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
 * Ring showing how much of a loan is paid: a grey circle with an arc for the fraction (0..1) and
 * the percentage in the middle. {@link #playAnimation()} sweeps the arc up to the fraction.
 */
public class CustomProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Target fraction, kept within 0..1.
     */
    private float progress;
    /**
     * Fraction drawn right now; equals progress except while an animation runs.
     */
    private float shown;

    public CustomProgressView(Context context) {
        this(context, null);
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(0x33FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * density);
    }

    public void setProgress(float progress) {
        // NaN becomes 0 and other values are clamped, e.g. 1.4 gives 1.
        this.progress = Float.isNaN(progress) ? 0 : Math.max(0, Math.min(1, progress));
        shown = this.progress;
        invalidate();
    }

    public void playAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, progress);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shown = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The largest centred square, pulled in by one stroke width so the stroke stays inside the
        // view; e.g. a 200×120 view with a 12 px stroke gives 52,12 to 148,108.
        oval.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        canvas.drawOval(oval, trackPaint);
        // Starts at the top (-90°) and sweeps clockwise by 360° times the fraction, e.g. 0.456
        // sweeps about 164° and shows 46%.
        canvas.drawArc(oval, -90, 360 * shown, false, arcPaint);
        String text = Math.round(shown * 100) + "%";
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on the ring's centre.
        canvas.drawText(text, oval.centerX(), oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
