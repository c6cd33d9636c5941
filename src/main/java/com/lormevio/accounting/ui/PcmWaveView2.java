/*
 * Draws a circular recording indicator: a gradient disc with three scrolling wave lines whose
 * height follows an eased audio level, ringed by an arc that shrinks as the time-out runs. start,
 * pause, fail, stop and cancel set the shared state field. start, pause and fail also drive
 * animProgress through one reused ValueAnimator, and onAnimationFinished then stamps pauseTime or
 * resetTime. onDraw reads state, animProgress and those timestamps on each frame, and drawWave
 * picks one of three looks: full wave, bouncing dot or reset indicator. Frames keep being posted
 * while recording, while paused, or within 600 ms of a reset.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

@SuppressWarnings("unused")
public class PcmWaveView2 extends View {

    /**
     * Period of the paused dot's bounce; drawWave maps the elapsed time modulo this to a phase
     * fraction in [0, 1).
     */
    private static final int WAVE_PERIOD_MS = 500;
    /**
     * Length of a full expand or collapse; animateTo scales it by the distance left, and drawWave
     * also uses it as the delay before the pause dot and as the length of the reset indicator
     * transition.
     */
    private static final int ANIM_DURATION_MS = 300;
    /**
     * Time updateLevel takes to ease level from prevLevel to targetLevel.
     */
    private static final int LEVEL_SMOOTH_MS = 150;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private RectF bounds = new RectF();

    // 0 normal, 1 process, 2 paused, -1 reset
    private int state = 0;
    /**
     * targetLevel is the latest setLevel value, prevLevel the displayed level when it arrived and
     * levelTime its arrival time; updateLevel eases level between them on each frame.
     */
    private int targetLevel;
    private float prevLevel;
    private float level;
    private long levelTime;
    /**
     * Runs from 0 to 1: at 1 the waves are fully drawn with thin strokes, at 0 they collapse to a
     * centre band with dot-thick strokes.
     */
    private float animProgress;
    private long startTime;
    /**
     * Fraction of timeOut elapsed since start; onDraw recomputes it only while state is 1, and
     * start, stop and fail reset it to 0.
     */
    private float progress = 0;
    private long pauseTime;
    private long resetTime;
    /**
     * Default of 10 seconds before the arc empties and the time-out callback runs.
     */
    private long timeOut = 10 * 1000;

    private float padding;
    private float density;
    private float dotRadius;
    private float barHeight;
    private float waveOffset;
    private float scrollSpeed;
    private int primaryColor;
    private int idleColor;
    private int gradientStartColor;
    private int gradientEndColor;
    private LinearGradient gradient;
    private ValueAnimator animator;

    private TimeOutCallback timeOutCallback;

    public PcmWaveView2(Context context) {
        super(context);
        init(context, null);
    }

    public PcmWaveView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PcmWaveView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        density = context.getResources().getDisplayMetrics().density;
        padding = 10 * density;
        dotRadius = 5.5f * density;
        barHeight = 34 * density;
        primaryColor = 0xfffe4e4e;
        idleColor = 0x14000000;
        gradientStartColor = 0xfffe4e4e;
        gradientEndColor = 0xffff3c7c;
        waveOffset = 5 * density;
        // Canvas.clipPath, used in onDraw, is not supported on hardware-accelerated canvases below
        // API 18, so the view draws in software there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setLayerType(LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the update listener from posting further invalidations once the view is detached.
        if (animator != null)
            animator.cancel();
    }

    public int getState() {
        return state;
    }

    /**
     * set audio wave level
     *
     * @param level level in range [0 - 100], the wave height follows level / 100
     */
    public void setLevel(@IntRange(from = 0, to = 100) int level) {
        // Levels sent in any other state are dropped, so the wave does not react while idle,
        // paused or reset.
        if (state == 1) {
            levelTime = System.currentTimeMillis();
            // Easing from the level currently shown, not from the old target, keeps the curve
            // continuous when a new level arrives mid-ease.
            prevLevel = this.level;
            this.targetLevel = level;
            postInvalidate();
        }
    }

    public void setTimeOut(long millis) {
        timeOut = millis;
    }

    public void setTimeOutCallback(TimeOutCallback timeOutCallback) {
        this.timeOutCallback = timeOutCallback;
    }

    public void start() {
        // Restarting resets the time-out clock and the wave scroll origin, since drawWavePath
        // measures its offset from startTime.
        if (state == 1) return;
        progress = 0;
        state = 1;
        startTime = System.currentTimeMillis();
        animateTo(1);
        postInvalidate();
    }

    public void pause() {
        if (state == 2) return;
        state = 2;
        // Collapses the wave; once animProgress reaches 0, onAnimationFinished records pauseTime,
        // which starts the bouncing dot.
        animateTo(0);
        postInvalidate();
    }

    public void stop() {
        progress = 0;
        // A reset state is kept; otherwise the view returns to the idle look without animating
        // animProgress.
        if (state != -1)
            state = 0;
        postInvalidate();
    }

    public void fail() {
        progress = 0;
        // Only the first call enters the reset state and starts the collapse; repeated calls just
        // redraw.
        if (state != -1) {
            state = -1;
            animateTo(0);
        }
        postInvalidate();
    }

    public void cancel() {
        // Only a running recording is cancelled, and animProgress is left where it is.
        if (state == 1) {
            state = 0;
            postInvalidate();
        }
    }

    /**
     * One animator is built on the first call and reused. A later call cancels the running
     * animation and starts again from the current animProgress, so the direction can flip mid-way
     * without a jump.
     */
    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        } else {
            animator = new ValueAnimator();
            animator.setDuration(ANIM_DURATION_MS);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animProgress = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animator.addListener(new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation, boolean isReverse) {
                    onAnimationFinished();
                }
            });
        }

        // Already at the target: the animator is skipped and the end-of-animation bookkeeping runs
        // directly.
        if (animProgress == target)
            onAnimationFinished();
        else {
            animator.setFloatValues(animProgress, target);
            // Duration is proportional to the distance left: going from 0.4 to 1 takes 300 × 0.6 =
            // 180 ms, so partial moves keep the same speed.
            long duration = (long) (ANIM_DURATION_MS * Math.abs(target - animProgress));
            animator.setDuration(duration);
            animator.start();
        }
    }

    /**
     * Snaps animProgress to the value that matches the current state and stamps the time from
     * which the paused or reset visuals count; state 0 leaves animProgress unchanged.
     */
    private void onAnimationFinished() {
        if (state == 1) {
            animProgress = 1;
        } else if (state == 2) {
            animProgress = 0;
            pauseTime = System.currentTimeMillis();
        } else if (state == -1) {
            animProgress = 0;
            resetTime = System.currentTimeMillis();
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Square arc bounds centred in the view, inset by density so the density-wide stroke stays
        // inside; e.g. a 200×160 px view at density 2 gives r = 78 and bounds 22..178 by 2..158.
        float r = Math.min(w / 2, h / 2) - density;
        bounds.set(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r);
        gradient = new LinearGradient(0, 0, 0, h, gradientStartColor, gradientEndColor, Shader.TileMode.REPEAT);
        // Wave scroll speed in pixels per millisecond, 1.5 × (r − padding) per second; with r = 78
        // and padding 20 that is 0.087 px/ms.
        scrollSpeed = (1.5f * (r - padding)) / 1000.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() / 2;
        int height = getHeight() / 2;

        if (width <= 0 || height <= 0)
            return;

        // The disc sits padding inside the outer ring, leaving room for the progress arc.
        float radius = Math.min(width, height) - density - padding;

        paint.setAlpha(0xff);
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(width, height, radius, paint);
        paint.setShader(null);

        if (state == 0) {
            paint.setColor(primaryColor);
            paint.setStrokeWidth(density);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(width, height, Math.min(width, height) - density, paint);
        } else {

            if (state == 1) {
                // Outside state 1, progress keeps its last value, so the arc freezes while paused.
                progress = (float) (System.currentTimeMillis() - startTime) / timeOut;
            }

            if (progress != 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(state == -1 ? idleColor : primaryColor);
                // The arc starts at the top, and its sweep shrinks from 360° toward 0 as progress
                // grows.
                canvas.drawArc(bounds, -90, 360 * (1 - progress), false, paint);
            }

            // Clips to the disc so the waves and indicators never draw over the ring; the clip is
            // restored before the per-state bookkeeping below.
            int checkpoint = canvas.save();

            path.reset();
            path.addCircle(width, height, radius, Path.Direction.CW);
            canvas.clipPath(path);

            // Stroke width blends from dotRadius at animProgress 0 to density at 1; e.g. density
            // 2, dotRadius 11 and animProgress 0.5 give 6.5.
            float dotSize = density + (dotRadius - density) * (1 - animProgress);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dotSize);

            paint.setColor(0xffffffff);
            // Three layers share the paint: a white main wave at full radius, then two translucent
            // ones with wavelengths 0.8 and 1.2 times radius, phase-shifted by their scroll
            // arguments. The index picks each layer's part of the reset indicator.
            drawWave(canvas, radius, 0, 0);

            paint.setColor(0x4cffffff);
            float innerRadius = radius * 0.8f;
            drawWave(canvas, innerRadius, innerRadius / 4, 1);

            paint.setColor(0x4cffffff);
            drawWave(canvas, radius * 1.2f, radius * 1.2f * 3 / 4, 2);

            canvas.restoreToCount(checkpoint);

            if (state == 1) {
                // Level easing advances once per frame, and only while recording.
                updateLevel(5);

                // This runs inside onDraw, so the callback is invoked again on each frame until
                // state leaves 1.
                if (progress >= 1 && timeOutCallback != null) {
                    timeOutCallback.onTimeOut();
                }
            } else if (state == 2) {
                // Paused waves use a fixed level of 10, which sets the bouncing dot's height.
                this.level = 10;
            }

            // Frames keep coming while recording or paused, and for 600 ms after a reset so the
            // 300 ms indicator transition can finish; the idle state draws once.
            if (state >= 1 || (state == -1 && System.currentTimeMillis() - resetTime < 600)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    postInvalidateOnAnimation();
                else
                    postInvalidate();
            }
        }
    }

    /**
     * For each layer, chooses among a bouncing dot once a pause collapse has settled for
     * ANIM_DURATION_MS, the reset indicator once a reset collapse is done, or otherwise the wave
     * path clipped to a band that widens with animProgress.
     */
    private void drawWave(Canvas canvas, float radius, float scroll, int index) {
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        long currentMillis = System.currentTimeMillis();

        if (state == 2 && animProgress == 0 && currentMillis - pauseTime >= ANIM_DURATION_MS) {

            // Amplitude is level's share of the half-height plus waveOffset, capped at height −
            // 4·padding; e.g. half-height 100 at density 2 with level 10 gives min(10 + 10, 100 −
            // 80) = 20.
            float waveHeight = Math.min(level / 100 * height + waveOffset, height - 4 * padding);
            // scroll % radius serves as a phase offset in radians, so the three dots bounce out of
            // step.
            float x = scroll % radius;
            // Phase fraction in [0, 1), counted from the end of the post-pause delay, with one
            // cycle per WAVE_PERIOD_MS.
            float time = (currentMillis - pauseTime - ANIM_DURATION_MS) % WAVE_PERIOD_MS / (float) WAVE_PERIOD_MS;
            float y = (float) (waveHeight * Math.sin(2 * Math.PI * time + x));

            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(width, y + height, dotRadius, paint);

        } else if (state == -1 && animProgress == 0) {

            // progressRate runs from 0 to 1 over the first ANIM_DURATION_MS after the reset, then
            // stays at 1.
            if (currentMillis - resetTime >= ANIM_DURATION_MS) {
                drawIndicator(canvas, index, 1f, width, height);
            } else {
                float progressRate = (currentMillis - resetTime) / (float) ANIM_DURATION_MS;
                drawIndicator(canvas, index, progressRate, width, height);
            }

        } else {

            // The save/restore pair also undoes the translate made inside drawWavePath, so each
            // layer starts from an untranslated canvas.
            int checkpoint = canvas.save();

            if (animProgress != 1) {
                // Keeps a centred band of half-width animProgress × width; e.g. half-width 100 and
                // animProgress 0.25 clip to x 75..125.
                float end = (1 - animProgress) * width;
                canvas.clipRect(end, 0, getWidth() - end, getHeight());
            }

            drawWavePath(canvas, radius, scroll, currentMillis);

            canvas.restoreToCount(checkpoint);
        }
    }

    /**
     * Builds a wave of cubic Bézier segments with wavelength radius around the centre line, then
     * shifts it right by a time-based offset and strokes it.
     */
    private void drawWavePath(Canvas canvas, float radius, float scroll, long currentMillis) {

        int width = getWidth() / 2;
        int height = getHeight() / 2;
        float r = Math.min(width, height) - density - padding;

        float waveHeight = Math.min(level / 100 * height + waveOffset, height - 4 * padding);
        // The scroll offset since start wraps every wavelength, so the shifted pattern looks
        // continuous.
        float dx = (currentMillis - startTime) * scrollSpeed % radius;
        // Starting one full wavelength plus the scroll phase left of the disc edge means a right
        // shift of up to one wavelength never exposes the path's start inside the disc.
        float startX = width - r - radius - scroll % radius;

        path.reset();
        path.moveTo(startX, height);

        float d1X1 = radius / 6;
        float d1X2 = radius / 4;

        // Lead-in quarter wave: from the centre line to the +waveHeight peak over radius/4.
        path.cubicTo(startX + d1X1, height, startX + d1X2 - d1X1, height + waveHeight, startX + d1X2, height + waveHeight);

        float dX1 = radius / 6;
        float dX2 = radius / 2;
        float right = width + r;

        float tx = startX + d1X2;
        // Each pass adds two half-wavelength swings between the +waveHeight and −waveHeight peaks,
        // and stops once the path passes the disc's right edge at width + r.
        do {
            path.cubicTo(tx + dX1, height + waveHeight, tx + dX2 - dX1, height - waveHeight, tx + dX2, height - waveHeight);
            if (tx + dX2 > right) break;

            path.cubicTo(tx + dX2 + dX1, height - waveHeight, tx + radius - dX1, height + waveHeight, tx + radius, height + waveHeight);
            if (tx + radius > right) break;

            tx += radius;
        } while (tx <= right);

        // The translate applies to the caller's saved canvas; drawWave restores it afterwards.
        canvas.translate(dx, 0);
        canvas.drawPath(path, paint);
    }

    /**
     * Reset visuals driven by progressRate 0..1: layer 0 is a dot sliding from dotRadius above the
     * centre to 4·dotRadius below it, layer 1 is a bar barHeight tall fading from alpha 0x4c to
     * opaque, and layer 2 draws nothing.
     */
    private void drawIndicator(Canvas canvas, int index, float progressRate, int width, int height) {
        if (index == 0) {
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);

            float y1 = height - dotRadius;
            float y2 = height + 4 * dotRadius;
            canvas.drawCircle(width, y1 + (y2 - y1) * progressRate, dotRadius, paint);
        } else if (index == 1) {
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);

            // Linear fade; e.g. progressRate 0.5 gives 76 + 0.5 × 179 = 165.
            paint.setAlpha((int) (0x4c + progressRate * (0xff - 0x4c)));

            float left = width - dotRadius;
            float top = height - barHeight + dotRadius;
            float right = width + dotRadius;
            float bottom = height + dotRadius;
            canvas.drawRect(left, top, right, bottom, paint);

            // The paint is shared by every layer, so alpha is restored for later draws.
            paint.setAlpha(0xff);
        }
    }

    /**
     * Ease-out toward targetLevel: the remaining gap shrinks as (1 − t)^num, with t the share of
     * LEVEL_SMOOTH_MS elapsed since setLevel.
     */
    private void updateLevel(int num) {
        if (state == 1 && level != targetLevel) {
            if (prevLevel == targetLevel)
                level = targetLevel;
            else {
                double timeRate = Math.min(1, (System.currentTimeMillis() - levelTime) / (double) LEVEL_SMOOTH_MS);
                // E.g. prevLevel 20, targetLevel 60, 75 ms in (t = 0.5) and num 5: 60 − 40 × 0.5⁵
                // = 58.75; from 150 ms on, level equals the target.
                level = (float) (targetLevel + (prevLevel - targetLevel) * Math.pow(1 - timeRate, num));
            }
        }
    }

    /**
     * No-op listener, so the end callback can be overridden on its own.
     */
    private static class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {

        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Invoked from onDraw once progress reaches 1 while recording.
     */
    public interface TimeOutCallback {
        void onTimeOut();
    }
}
