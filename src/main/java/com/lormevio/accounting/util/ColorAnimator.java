/*
 * Animates a view's background color between two ARGB ints over 200 ms. start builds the animator
 * and keeps it so cancel can stop it. On Lollipop and later it uses the platform ARGB animator.
 * Before that it uses a nested evaluator that blends each channel itself.
 */
package com.lormevio.accounting.util;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public class ColorAnimator {
    private static final int DURATION_MS = 200;

    private int startColor;
    private int endColor;
    private ValueAnimator animator;
    private View target;

    public ColorAnimator(View target, int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.target = target;
    }

    public ColorAnimator start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = ObjectAnimator.ofArgb(target, "backgroundColor",
                    new int[]{startColor, endColor});
        } else {
            animator = ObjectAnimator.ofObject(target, "backgroundColor",
                    new ArgbEvaluator(),
                    startColor, endColor);
        }
        animator.setDuration(DURATION_MS).start();
        return this;
    }

    public void cancel() {
        if (animator != null && animator.isRunning()) {
            // end() rather than cancel() jumps the background straight to the end color before the
            // reference is dropped.
            animator.end();
        }
        animator = null;
    }


    private static class ArgbEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            return interpolate(fraction, (Integer) startValue, (Integer) endValue);
        }

        public Integer interpolate(float fraction, Integer startInt, Integer endInt) {
            int startA = (startInt >> 24) & 0xff;
            int startR = (startInt >> 16) & 0xff;
            int startG = (startInt >> 8) & 0xff;
            int startB = (startInt) & 0xff;
            int endA = (endInt >> 24) & 0xff;
            int endR = (endInt >> 16) & 0xff;
            int endG = (endInt >> 8) & 0xff;
            int endB = (endInt) & 0xff;
            // Addition binds tighter than << and << tighter than |, so each channel is blended and
            // then shifted into its byte. With fraction 0.5, startR 0x00 and endR 0xff, red
            // becomes 0 + (int) 127.5 = 0x7f. The int cast truncates toward zero, so a falling
            // channel never overshoots its end value.
            return startA + (int) (fraction * (endA - startA)) << 24
                    | startR + (int) (fraction * (endR - startR)) << 16
                    | startG + (int) (fraction * (endG - startG)) << 8
                    | startB + (int) (fraction * (endB - startB));
        }
    }
}
