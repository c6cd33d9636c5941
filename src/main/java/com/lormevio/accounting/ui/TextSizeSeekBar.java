/*
 * Lets the user pick one of six text size levels, 0 to 5, on a horizontal track. The track has a
 * dot per level, a thumb drawable on the selected level and labels under the first, second and
 * last ticks. scaleLevel is the only selection state: the scale getter and setter convert it to
 * and from a multiplier, and taps or drags snap a finger x to the nearest tick. Every level change
 * runs the optional Runnable and schedules a redraw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class TextSizeSeekBar extends View implements GestureDetector.OnGestureListener {

    private Drawable thumbDrawable;

    private int thumbSize;

    private int trackThickness;

    private int labelSpacing;

    private int defaultTextSize;

    private int smallTextSize;

    private int largeTextSize;

    private final int activeColor = 0xFFC1C1C1;

    private final int trackColor = 0xFFdfdfdf;

    private final int labelColor = 0xFF323232;

    private final int defaultLabelColor = 0xFFEE4F4F;

    private final float strokeWidth;

    /**
     * Drawing, hit mapping and the setter's clamp all derive from this count, but the divisor of 4
     * in both scale formulas assumes levels 2 to 5 span four steps.
     */
    final int tickCount = 6;

    private int scaleLevel = 1;

    /**
     * Set on down and shifted by every scroll delta, so it follows the finger's current x.
     */
    private float touchDownX;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GestureDetectorCompat gestureDetector;

    private Runnable scaleListener;

    public TextSizeSeekBar(Context context) {
        this(context, null);
    }

    public TextSizeSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSizeSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setTextAlign(Paint.Align.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 3 * density;
        thumbDrawable = ContextCompat.getDrawable(context, R.drawable.ic_text_size_anchor);

        thumbSize = (int) (26 * density + 0.5f);
        trackThickness = (int) (7.5f * density + 0.5f);
        labelSpacing = (int) (29 * density + 0.5f);
        defaultTextSize = (int) (16 * density + 0.5f);
        smallTextSize = (int) (14 * density + 0.5f);
        largeTextSize = (int) (22 * density + 0.5f);

        gestureDetector = new GestureDetectorCompat(context, this);
    }

    /**
     * 获取当前的文字缩放倍数
     */
    public float getCurrentTextScale() {
        // 第 1 档为默认大小，第 2 ~ 5 档逐步放大到最大字号
        float scale = 1;
        // Uses ratios of rounded pixel sizes: at density 2, 28/32 gives 0.875 for level 0, and
        // each step above 1 adds a quarter of (44-32)/32, so level 3 is 1.1875 and level 5 is
        // 1.375.
        if (scaleLevel == 0) {
            scale = (float) smallTextSize / defaultTextSize;
        } else if (scaleLevel != 1) {
            scale = 1 + (scaleLevel - 1) / 4f * (largeTextSize - defaultTextSize) / defaultTextSize;
        }
        return scale;
    }

    /**
     * 设置当前的用户文字缩放倍数
     */
    public void setCurrentTextScale(float scale) {
        int level;
        // Exact float comparison; any value below 1 selects level 0.
        if (scale == 1) {
            level = 1;
        } else if (scale < 1) {
            level = 0;
        } else {
            // The +1.5 restores the level offset and rounds to nearest: at density 2, 1.1875 gives
            // 0.1875*4*32/12 = 2, plus 1.5 is 3.5, truncated to 3.
            level = Math.max(0, Math.min((int) ((scale - 1) * 4
                    * defaultTextSize / ((float) (largeTextSize - defaultTextSize)) + 1.5f), tickCount - 1));
        }
        if (scaleLevel != level) {
            scaleLevel = level;
            notifyScaleChanged();
        }
    }

    public void setOnScaleChangedListener(Runnable runnable) {
        scaleListener = runnable;
    }

    private void notifyScaleChanged() {
        if (scaleListener != null) {
            scaleListener.run();
        }
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            widthMeasureSpec = widthSize;
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // At density 2 with no padding this is 52 + 58 + 15 = 125 px, capped by the limit
            // under AT_MOST.
            int height = thumbSize + labelSpacing + trackThickness + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(height, heightSize);
            } else {
                heightSize = height;
            }
        }

        setMeasuredDimension(widthMeasureSpec, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int halfThumbSize = thumbSize / 2;

        // Padding plus half a thumb on each side keeps a thumb drawn on an end tick inside the
        // view.
        int startX = getPaddingLeft() + halfThumbSize;
        int startY = getPaddingTop() + halfThumbSize;
        int endX = getWidth() - getPaddingRight() - halfThumbSize;
        paint.setColor(trackColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX, startY, endX, startY, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(activeColor);
        // Integer division happens before widening: at 600 px width, density 2 and no padding,
        // 548/5 gives 109.
        float space = (endX - startX) / (tickCount - 1);
        for (int i = 0; i < tickCount; i++) {
            int cx = (int) (startX + i * space);
            canvas.drawCircle(cx, startY, strokeWidth / 2f, paint);
            if (i == scaleLevel) {
                thumbDrawable.setBounds(cx - halfThumbSize, startY - halfThumbSize,
                        cx + halfThumbSize, startY + halfThumbSize);
                thumbDrawable.draw(canvas);
            }
        }

        int labelY = halfThumbSize * 2 + trackThickness + labelSpacing + smallTextSize / 2;
        paint.setColor(labelColor);
        paint.setTextSize(smallTextSize);
        // The paint was centre-aligned in the constructor, so each label is centred on its x;
        // level 1's label gets the highlight colour.
        canvas.drawText("小", startX, labelY, paint);
        paint.setTextSize(largeTextSize);
        canvas.drawText("大", endX, labelY, paint);
        paint.setColor(defaultLabelColor);
        paint.setTextSize(defaultTextSize);
        canvas.drawText("默认", (int) (startX + space), labelY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If onDown returns false the down is not consumed, and the rest of that gesture never
        // reaches this view.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Only touches inside the horizontal padding and above the thumb band's bottom start a
        // gesture.
        if (x < getPaddingLeft() || x > getWidth() - getPaddingRight() || y > getPaddingTop() + thumbSize) {
            return false;
        }
        touchDownX = x;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX();
        float space = (getWidth() - getPaddingLeft() - getPaddingRight() - thumbSize) / (tickCount - 1);
        // Measures from the first tick's centre and rounds: with 109 px spacing, x = 200 gives
        // (200-26)/109 + 0.5 = 2.09, level 2. A tap always notifies, even when the level is
        // unchanged.
        int level = Math.max(0, Math.min((int) (((x - getPaddingLeft() - thumbSize / 2) / space) + 0.5f), tickCount - 1));
        scaleLevel = level;
        notifyScaleChanged();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current one, so subtracting it moves touchDownX to
        // the finger.
        touchDownX = touchDownX - distanceX;
        float space = (getWidth() - getPaddingLeft() - getPaddingRight() - thumbSize) / (tickCount - 1);
        int level = Math.max(0, Math.min((int) (((touchDownX - getPaddingLeft() - thumbSize / 2) / space) + 0.5f), tickCount - 1));
        if (level != scaleLevel) {
            scaleLevel = level;
            notifyScaleChanged();
        }
        return true;
    }

    /**
     * GestureDetector reports no tap and no further scrolls after a long press, so a held press
     * leaves the level unchanged.
     */
    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
