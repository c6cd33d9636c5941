/*
 * Draws a gauge: short ticks along an arc that opens downward, each tick blended from the start
 * colour to the end colour, plus an arrow drawable rotated to the angle that progress picks on the
 * same arc. The setters only store a value and invalidate. onDraw derives all geometry from the
 * current width and height, so nothing is cached between frames.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

/**
 * 弧形刻度进度条
 */

public class AnalyseMoneyProgressView extends View {

    private Paint paint;
    private Drawable arrowDrawable;

    private static final float arcHeightRatio = 0.73f;//半径/控件高度
    /**
     * The sine of this angle is 1 - 0.73 = 0.27, about 15.7 degrees. The arc therefore runs from
     * about -195.7 to 15.7 degrees, a 211.3 degree sweep whose two ends dip below the centre by
     * 0.27 of the radius.
     */
    private static final float halfSweepAngle = (float) Math.toDegrees(Math.asin(1 - arcHeightRatio));

    private int stepAngle = 7;//刻度间角度

    private int startColor = 0xFFEC3DC5;
    private int endColor = 0xFF01D1FF;

    private float progress = 0.3f;//0~1
    private float tickHalfLength;


    public AnalyseMoneyProgressView(Context context) {
        super(context);
        this.init(context, null);
    }

    public AnalyseMoneyProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public AnalyseMoneyProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.tickHalfLength = dm.density * 2;
        this.paint.setStrokeWidth(dm.density * 3);
        this.paint.setStrokeCap(Paint.Cap.ROUND);

        this.arrowDrawable = this.getResources().getDrawable(R.drawable.ic_analyse_progress_arrow);
        int halfH = this.arrowDrawable.getIntrinsicHeight() / 2;
        int w = this.arrowDrawable.getIntrinsicWidth();
        // Centring the bounds on y = 0 makes the arrow lie along the radius once the canvas is
        // rotated; onDraw replaces these bounds with offset ones on every frame.
        this.arrowDrawable.setBounds(0, -halfH, w, halfH);
    }

    /**
     * 设置刻度起止颜色
     */
    public void setColor(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.invalidate();
    }

    /**
     * 设置刻度间角度,默认7度
     */
    public void setStepAngle(int stepAngle) {
        this.stepAngle = stepAngle;
        this.invalidate();
    }

    public void setProgress(@FloatRange(from = 0f, to = 1f) float progress) {
        this.progress = progress;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is shortened by half a tick and the centre is lowered by two half-ticks, so
        // the outer end of the topmost tick sits one half-tick below the top edge.
        float radius = this.getHeight() * arcHeightRatio - this.tickHalfLength;
        float centerX = this.getWidth() / 2;

        float startAngle = -180 - halfSweepAngle;//刻度起始角度
        float endAngle = halfSweepAngle;//刻度截止角度
        float currAngle = startAngle;//当前角度

        canvas.save();
        canvas.translate(centerX, radius + this.tickHalfLength * 2);
        canvas.rotate(startAngle);
        // The last tick is drawn at the last step strictly below endAngle, so the end colour is
        // reached only when the sweep divides evenly by stepAngle; a stepAngle of zero or less
        // never ends this loop.
        while (currAngle < endAngle) {//绘制刻度
            // The blend fraction runs from 0 towards 1. With the default 7 degree step there are
            // 31 ticks, at 0, 7, ..., 210 degrees into the 211.3 degree sweep, so the last one
            // blends at about 0.994.
            this.paint.setColor(AppUtils.blendColor(this.startColor, this.endColor, (currAngle - startAngle) / (endAngle - startAngle)));
            canvas.drawLine(radius - this.tickHalfLength, 0, radius + this.tickHalfLength, 0, this.paint);
            canvas.rotate(this.stepAngle);
            currAngle += this.stepAngle;
        }
        canvas.restore();

        // Progress maps linearly onto the same sweep: 0.3 gives about -195.7 + 0.3 * 211.3 =
        // -132.3 degrees.
        currAngle = startAngle + this.progress * (endAngle - startAngle);//计算箭头角度
        int halfH = this.arrowDrawable.getIntrinsicHeight() / 2;
        int w = this.arrowDrawable.getIntrinsicWidth();
        // The arrow's right edge ends at radius minus three half-ticks, one full tick length
        // inside the inner end of the ticks.
        int dx = (int) (radius - 3 * this.tickHalfLength - w);
        canvas.save();
        canvas.translate(centerX, radius + this.tickHalfLength * 2);
        canvas.rotate(currAngle);
        this.arrowDrawable.setBounds(dx, -halfH, w + dx, halfH);//绘制箭头
        this.arrowDrawable.draw(canvas);
        canvas.restore();
    }
}
