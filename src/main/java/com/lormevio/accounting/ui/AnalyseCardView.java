/*
 * Card container that paints a white rounded, shadowed background and can cover the whole card,
 * children included, with a tint colour. init installs the drawable through
 * super.setBackgroundDrawable because both background setters are overridden to ignore callers, so
 * the shadow background cannot be replaced.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.MRoundRectDrawableWithShadow;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 分析卡片布局，支持通过{@link #setForegroundColor(int)}设置卡片的遮罩颜色。
 */
public class AnalyseCardView extends FrameLayout {

    private MRoundRectDrawableWithShadow shadowDrawable;
    private int foregroundColor = Color.TRANSPARENT;

    public AnalyseCardView(Context context) {
        super(context);
        init(context);
    }

    public AnalyseCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnalyseCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The same 10dp value is passed for all three size arguments of the drawable.
        float radius = 10 * context.getResources().getDisplayMetrics().density;
        shadowDrawable = new MRoundRectDrawableWithShadow(getResources(),
                ColorStateList.valueOf(Color.WHITE), radius, radius, radius);
        super.setBackgroundDrawable(shadowDrawable);
    }

    /**设置遮罩的颜色*/
    public void setForegroundColor(int color) {
        foregroundColor = color;
        invalidate();
    }

    @Override
    public void setBackground(Drawable background) {
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        // Any colour with zero alpha, not only TRANSPARENT, disables the tint, and it is drawn
        // after super.draw so it lies over the children.
        if (foregroundColor != Color.TRANSPARENT && Color.alpha(foregroundColor) != 0) {
            //在子View之上绘制
            shadowDrawable.drawForeground(c, foregroundColor);
        }
    }
}
