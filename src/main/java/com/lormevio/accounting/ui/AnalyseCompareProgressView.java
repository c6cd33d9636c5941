/*
 * Draws a horizontal line with a left-to-right gradient along the bottom of the view, an arrow
 * drawable whose centre marks progress along that line, and a label centred above the arrow. The
 * gradient depends on the width, so updateGradient runs from onSizeChanged as well as from
 * setColor. One Paint serves both the line and the text, so onDraw switches its style and shader
 * between the two steps.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

public class AnalyseCompareProgressView extends View {

    private Paint paint;
    private Drawable arrowDrawable;
    private Shader gradient;
    private int startColor, endColor;
    /**
     * Fraction of the line length, 0.3 by default; values are used as given, without clamping.
     */
    private float progress;
    private String label; 

    public AnalyseCompareProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public AnalyseCompareProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnalyseCompareProgressView(Context context, @Nullable AttributeSet attrs,
                                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Defaults shown until setColor and setProgress are called.
        startColor = 0xffffe856;
        endColor = 0xffff9c00;
        progress = 0.3f;
        label = "超过30%的同龄人";
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        // An 8dp round-capped stroke; half its width sets the side and bottom insets in onDraw.
        paint.setStrokeWidth(8 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(density * 12);
        paint.setColor(context.getResources().getColor(R.color.skin_color_text_primary));
        paint.setTextAlign(Paint.Align.CENTER);
        arrowDrawable = getResources().getDrawable(R.drawable.ic_analyse_compare_arrow);
    }

    /**设置起点和终点颜色*/
    public void setColor(int start, int end) {
        startColor = start;
        endColor = end;
        updateGradient();
        invalidate();
    }

    /**设置当前进度*/
    public void setProgress(float progress, String label) {
        this.progress = progress;
        this.label = label;
        invalidate();
    }

    private void updateGradient() {
        // A shader needs a nonzero width, so before layout the previous gradient, possibly null,
        // is kept and onSizeChanged builds it later.
        int width = getWidth();
        if (width != 0) {
            gradient = new LinearGradient(0, 0, getWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGradient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        //通过半个画笔宽度添加内边距，防止圆角端点被遮盖
        float paddingX = paint.getStrokeWidth() / 2;
        // Reset each frame because the text step below leaves the shared paint in FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setShader(gradient);
        float lineEndX = width - paddingX;
        canvas.drawLine(paddingX, height - paddingX, lineEndX, height - paddingX, paint);
        // Shader removed so the label is drawn in the plain paint colour.
        paint.setShader(null);
        // Example: width 300 at density 2 gives stroke 16, paddingX 8 and lineEndX 292, so
        // progress 0.3 puts the arrow centre at 8 + 0.3 * 284 = 93.
        int arrowLeft = (int) (paddingX + progress * (lineEndX - paddingX));
        int halfArrowWidth = arrowDrawable.getIntrinsicWidth() / 2;
        // The arrow's lower edge reaches 1px into the stroke's top edge.
        int arrowTop = (int) (height - paint.getStrokeWidth() - arrowDrawable.getIntrinsicHeight() + 1);
        // The bounds are centred on arrowLeft, which marks the arrow's centre rather than its left
        // edge.
        arrowDrawable.setBounds(arrowLeft - halfArrowWidth, arrowTop,
                arrowLeft + halfArrowWidth, arrowTop + arrowDrawable.getIntrinsicHeight());
        arrowDrawable.draw(canvas);

        //绘制Text
        paint.setStyle(Paint.Style.FILL);
        float textRadius = paint.measureText(label) / 2;
        // The label is centred on the arrow but kept inside the view: with an 80px label and
        // arrowLeft 10, textX becomes 40.
        float textX = Math.max(textRadius, Math.min(width - textRadius, arrowLeft));
        // The baseline sits one text size above the arrow's top.
        canvas.drawText(label, textX, arrowTop - paint.getTextSize(), paint);
    }
}
