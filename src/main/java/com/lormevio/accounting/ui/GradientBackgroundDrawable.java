/*
 * Draws a card shape from the current bounds on every draw: the rounded rect is shrunk by inset
 * plus shadow size, filled with a linear gradient built for that rect, given a shadow layer when
 * the shadow size is positive, and outlined with a translucent white stroke when the border width
 * is positive. The constructor sets density-scaled defaults; the setters replace them and redraw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Card background: a rounded rectangle filled with a two-colour gradient, a thin light border and
 * a soft drop shadow (the view needs a software layer for the shadow). The gradient runs
 * top-to-bottom when vertical, otherwise from the top-left to the bottom-right corner.
 */
public class GradientBackgroundDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int startColor;
    private final int endColor;
    private final boolean vertical;
    /**
     * Used only for the defaults: 6 dp corners, a 4 dp shadow (or none) and a 1 dp border.
     */
    private final float density;
    private float cornerRadius;
    private float shadowSize;
    private float borderWidth;
    private float inset;

    public GradientBackgroundDrawable(Context context, int startColor, int endColor) {
        this(context, startColor, endColor, false);
    }

    public GradientBackgroundDrawable(Context context, int startColor, int endColor, boolean vertical) {
        this(context, startColor, endColor, vertical, true);
    }

    public GradientBackgroundDrawable(Context context, int startColor, int endColor, boolean vertical, boolean shadow) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.vertical = vertical;
        density = context.getResources().getDisplayMetrics().density;
        cornerRadius = 6 * density;
        shadowSize = shadow ? 4 * density : 0;
        borderWidth = density;
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0x4DFFFFFF);
    }

    /**
     * Takes pixels, not dp; only the constructor defaults are scaled by density. setRadius does
     * the same.
     */
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setRadius(int radius) {
        setCornerRadius(radius);
    }

    public void setShadowSize(int size) {
        shadowSize = size;
        invalidateSelf();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidateSelf();
    }

    public void setStrokeWidth(int width) {
        setBorderWidth(width);
    }

    public void setInset(int inset) {
        this.inset = inset;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The shadow blur needs room inside the bounds, so the shape is pulled in by shadow plus
        // inset. Example: 300×100 bounds, an 8 px shadow and no inset give the rect 8,8 to 292,92.
        float pad = inset + shadowSize;
        rect.set(b.left + pad, b.top + pad, b.right - pad, b.bottom - pad);
        // A shape with no area draws nothing.
        if (rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        // Ending at the left edge makes the gradient run straight down; ending at the right edge
        // makes it diagonal.
        float x1 = vertical ? rect.left : rect.right;
        fillPaint.setShader(new LinearGradient(rect.left, rect.top, x1, rect.bottom,
                startColor, endColor, Shader.TileMode.CLAMP));
        if (shadowSize > 0) {
            // Blur equals the shadow size, and the shadow is pushed down by half of it, in
            // quarter-opacity black.
            fillPaint.setShadowLayer(shadowSize, 0, shadowSize / 2, 0x40000000);
        } else {
            // Cleared because the paint is reused across draws and may still hold a layer from
            // before setShadowSize(0).
            fillPaint.clearShadowLayer();
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        if (borderWidth > 0) {
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha applies to the fill paint; the border paint keeps its own.
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
