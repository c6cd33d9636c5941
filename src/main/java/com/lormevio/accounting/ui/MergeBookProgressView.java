/*
 * Draws a grey circle with an orange arc that grows clockwise from the top, plus an optional check
 * mark. One animator at a time drives the progress. Each new animation cancels the previous one
 * and starts from the current progress, so the arc never jumps back. The usual order is
 * startProgress while the merge runs, then finishProgress, whose end callback reaches the
 * listener, and setOk for the check mark.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Progress ring of a book merge: {@link #startProgress()} creeps towards 90% while the merge runs,
 * {@link #finishProgress()} completes the ring and then tells the listener, and {@link #setOk()}
 * draws a check mark in the middle.
 */
public class MergeBookProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path check = new Path();
    private float progress;
    private boolean ok;
    /**
     * Kept so the next animateTo can cancel it; only one animation moves progress at a time.
     */
    private ValueAnimator animator;
    private OnAnimatorEndListener listener;

    public MergeBookProgressView(Context context) {
        this(context, null);
    }

    public MergeBookProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(0xFFE5E5E5);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFF5A623);
    }

    public void setOnAnimatorEndListener(OnAnimatorEndListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the check mark and eases towards 90% over three seconds. The decelerating curve makes
     * it slow down as it gets close.
     */
    public void startProgress() {
        ok = false;
        animateTo(0.9f, 3000, null);
    }

    /**
     * Completes the ring in 300 ms from wherever it is. Cancelling this animator also runs
     * onAnimationEnd, so the listener is called if another animateTo cuts it short.
     */
    public void finishProgress() {
        animateTo(1f, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimatorEnd();
                }
            }
        });
    }

    public void setOk() {
        ok = true;
        invalidate();
    }

    private void animateTo(float target, long duration, AnimatorListenerAdapter end) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if (end != null) {
            animator.addListener(end);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the full stroke width on each side, so the ring fits inside the
        // shorter side of the view.
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        canvas.drawOval(oval, trackPaint);
        // An angle of -90 starts the arc at the top, and the sweep is 360 times progress. For
        // example, 0.9 gives 324 degrees.
        canvas.drawArc(oval, -90, 360 * progress, false, arcPaint);
        if (ok) {
            float cx = oval.centerX();
            float cy = oval.centerY();
            // The check mark is sized from a quarter of the oval's width. It starts left of
            // centre, dips below centre, then rises up to the right.
            float r = oval.width() / 4;
            check.reset();
            check.moveTo(cx - r, cy);
            check.lineTo(cx - r / 3, cy + r * 2 / 3);
            check.lineTo(cx + r, cy - r / 2);
            // The check mark reuses the arc's stroke paint, so it has the same colour, width and
            // round caps, and it is outlined rather than filled.
            canvas.drawPath(check, arcPaint);
        }
    }

    public interface OnAnimatorEndListener {
        void onAnimatorEnd();
    }
}
