/*
 * Draws a horizontal bar filled with a gradient whose colour stops sit at the positions array,
 * with dashed ticks and percentage text at the stops, a label under each segment between stops,
 * and a face drawable at the current progress chosen by the segment that progress falls in.
 * positions, colors, faceDrawables and labels describe the same segments, so there must be one
 * more stop than there are segments. The gradient shader depends on the view width, so it is
 * rebuilt when the style or the size changes. onDraw reuses one Paint and resets its shader,
 * style, path effect and alignment before each kind of shape.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

/**
 * 带表情的分段渐变进度条
 */

public class AnalyseTypeProgressView extends View {

    private Paint paint;
    private int strokeWidth;//直线宽
    private int tickHeight;//刻度高
    private int secondaryTextColor;

    private float[] positions = {0.0f, 0.2f, 0.7f, 1.0f};//表情进度位置
    /**
     * The two inner colours are blended from the end colours at the inner stop positions, so the
     * four stops form one straight blend between the two end colours.
     */
    private int[] colors = {0xFFFFE956, AppUtils.blendColor(0xFFFFE956, 0xFFFF9900, positions[1]), AppUtils.blendColor(0xFFFFE956, 0xFFFF9900, positions[2]), 0xFFFF9900};
    private Drawable[] faceDrawables;
    private String[] labels = {"注意", "警惕", "高度警惕"};

    private float progress = 0.3f;//0~1

    private PathEffect dashEffect;
    private Shader gradient;

    private boolean firstTextGravityRight = false;

    public AnalyseTypeProgressView(Context context) {
        super(context);
        this.init(context, null);
    }

    public AnalyseTypeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public AnalyseTypeProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setTextSize(dm.density * 12);

        this.faceDrawables = new Drawable[]{//对应注意/警惕/高度警惕
                context.getResources().getDrawable(R.drawable.ic_face_kewu1),
                context.getResources().getDrawable(R.drawable.ic_face_kewu2),
                context.getResources().getDrawable(R.drawable.ic_face_kewu3)
        };
        this.strokeWidth = (int) (dm.density * 8);
        this.tickHeight = (int) (dm.density * 18);

        this.secondaryTextColor = context.getResources().getColor(R.color.skin_color_text_second);

        float interval = dm.density * 2;
        this.dashEffect = new DashPathEffect(new float[]{interval, interval}, 0);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Skipped while the width is still 0 before the first layout; onSizeChanged calls it again
     * once a width is known.
     */
    private void updateGradient() {
        if (this.getWidth() != 0) {
            this.gradient = new LinearGradient(0, 0, this.getWidth(), 0,
                    this.colors,
                    this.positions, Shader.TileMode.CLAMP);
        }
    }

    public void setProgressStyle(float[] positions, int[] colors, Drawable[] faceDrawables, String[] labels) {
        if (positions != null) {
            this.positions = positions;
        }
        if (colors != null) {
            this.colors = colors;
        }
        if (faceDrawables != null) {
            this.faceDrawables = faceDrawables;
        }
        if (labels != null) {
            this.labels = labels;
        }
        // The checks run after the assignments, so a throw leaves the new arrays in place. The
        // defaults pass them with 4 stops, 4 colours, 3 faces and 3 labels.
        if (this.positions.length != this.colors.length || this.faceDrawables.length != this.labels.length || this.positions.length != this.faceDrawables.length + 1) {
            throw new IllegalArgumentException();
        }
        this.updateGradient();
        this.invalidate();
    }

    public void setFirstTextGravityRight(boolean firstTextGravityRight) {
        this.firstTextGravityRight = firstTextGravityRight;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.updateGradient();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        float halfStroke = this.strokeWidth / 2;
        // Positions map onto drawWidth shifted by half the stroke, so 0 and 1 land on the centres
        // of the round caps: with width 408 and stroke 8, position 0.2 maps to x = 0.2 * 400 + 4 =
        // 84.
        float drawWidth = width - this.strokeWidth;

        this.paint.setShader(this.gradient);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.strokeWidth);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(halfStroke, height / 2, width - halfStroke, height / 2, this.paint);//绘制渐变进度条

        this.paint.setShader(null);
        this.paint.setColor(this.secondaryTextColor);
        this.paint.setStrokeWidth(2);
        // With stroke 8 and tick height 18, the tick spans from 13 px above to 5 px below the
        // bar's centre line.
        float tickTop = height / 2 - this.strokeWidth / 2 - this.tickHeight / 2;
        float tickBottom = tickTop + this.tickHeight;
        int faceIndex = -1;//当前进度所在表情下标
        for (int i = 1; i < this.positions.length; i++) {
            // The first stop at or above progress fixes the segment, and that value is then kept.
            // Progress 0.3 passes stop 0.2 and stops at 0.7, giving segment 1. Progress at or
            // below the first inner stop gives 0, and progress above 1 leaves -1.
            faceIndex = faceIndex != -1 ? faceIndex : (this.positions[i] >= this.progress ? i - 1 : -1);
            this.paint.setPathEffect(this.dashEffect);
            this.paint.setStyle(Paint.Style.STROKE);
            int lineX = (int) (this.positions[i] * drawWidth + halfStroke);
            canvas.drawLine(lineX, tickTop, lineX, tickBottom, this.paint);//绘制表情百分比节点刻度
            this.paint.setPathEffect(null);
            this.paint.setStyle(Paint.Style.FILL);

            // The last stop is the bar's end, so only inner stops get a percentage, such as 20%
            // and 70% with the defaults.
            if (i != this.positions.length - 1) {
                this.paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText((int) (this.positions[i] * 100) + "%", lineX, (int) (tickTop - this.paint.getTextSize()), this.paint);//绘制百分比字符
            }

            int textY = (int)(height / 2 + this.tickHeight + this.paint.getTextSize());
            String label = this.labels[i - 1];
            // The first label is either left-aligned at the bar start or right-aligned to end at
            // the first inner stop. The last label is right-aligned to the bar end, and the others
            // are centred between their two stops.
            if (i == 1) {
                if(this.firstTextGravityRight){
                    this.paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, this.positions[i] * drawWidth + halfStroke, textY, this.paint);
                } else {
                    this.paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, halfStroke, textY, this.paint);
                }
            }else if (i == this.positions.length - 1) {
                this.paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, width - halfStroke, textY, this.paint);
            } else {
                this.paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, (int) ((this.positions[i] + this.positions[i - 1]) * drawWidth / 2), textY, this.paint);//绘制表情字符
            }
        }

        if (faceIndex == -1) {//进度超出最后一个节点时使用最后一个表情
            faceIndex = this.faceDrawables.length - 1;
        }

        //绘制当前进度表情
        Drawable drawable = this.faceDrawables[faceIndex];
        // The face is centred on the progress point but clamped so the drawable stays inside the
        // view: at progress 0 with a 40 px wide face, x = 4 becomes 20.
        int faceX = (int) (this.progress * drawWidth + halfStroke);//0~width
        int halfW = drawable.getIntrinsicWidth() / 2;
        int halfH = drawable.getIntrinsicHeight() / 2;
        if (faceX < halfW) {
            faceX = halfW;
        } else if (faceX > width - halfW) {
            faceX = width - halfW;
        }
        drawable.setBounds(faceX - halfW, height / 2 - halfH, faceX + halfW, height / 2 + halfH);//绘制表情
        drawable.draw(canvas);

    }
}
