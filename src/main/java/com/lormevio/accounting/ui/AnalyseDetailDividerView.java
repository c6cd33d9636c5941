/*
 * Draws a horizontal row of filled dots whose diameter equals the view height, spaced evenly so
 * the first and last centres sit on the left and right edges and show as half circles after
 * clipping. The number of dots comes from minGap, 24dp, so every gap between dot edges is at least
 * that wide.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 一排圆点，两端的圆点在边缘上，中间的圆点均匀分布
 */
public class AnalyseDetailDividerView extends View {

    private int minGap;
    private Paint paint;

    public AnalyseDetailDividerView(Context context) {
        super(context);
        init(context, null);
    }

    public AnalyseDetailDividerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnalyseDetailDividerView(Context context, @Nullable AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = context.getResources().getDisplayMetrics().density;
        // The least gap between dots; onDraw counts the dots from it.
        minGap = (int) (density * 24);
        paint.setColor(getResources().getColor(R.color.color_def_bg));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //将宽度均分，保证两端的圆点刚好和边界重叠
        int width = getWidth(), height = getHeight();
        // Example: width 300, height 10, minGap 72 gives spaceCount (300-10-72)/82 = 2.
        int spaceCount = (width - height - minGap) / (minGap + height);
        // spaceCount is the largest count that still fits, so each gap is at least minGap;
        // continuing the example, space is (300 - 10 - 20) / 3 = 90.
        float space = (float) (width - height - spaceCount * height) / (spaceCount + 1);
        canvas.save();
        //截取View的大小，两端的圆点只显示在View内的部分
        canvas.clipRect(0, 0, width, height);
        for (int i = 0; i < spaceCount + 3; i++) {
            // In the example the spaceCount + 3 passes draw at x 0, 0, 100, 200 and 300: passes 0
            // and 1 share x 0, and centres 100 apart end on the right edge.
            int curX = i == 0 ? 0 : (int) ((height + space) * (i - 1));
            //圆点的直径就是View的高
            canvas.drawCircle(curX, height / 2, height / 2, paint);
        }
        canvas.restore();
    }
}
