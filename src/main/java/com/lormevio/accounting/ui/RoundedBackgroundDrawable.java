package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Rounded card in one colour with an optional border and a soft shadow around it (drawn inside
 * the bounds, so the view needs room, and a software layer for the shadow).
 */
public class RoundedBackgroundDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float cornerRadius;
    private final float shadowOffset;
    private final float shadowRadius;
    private final int shadowColor;

    /**
     * @param borderColor  border colour, 0 for none
     * @param shadowOffset downward shift of the shadow
     * @param shadowRadius blur of the shadow, also the room kept around the card
     */
    public RoundedBackgroundDrawable(Context context, int color, int borderColor, int shadowColor,
                                     int cornerRadius, int shadowOffset, int shadowRadius) {
        this.cornerRadius = cornerRadius;
        this.shadowOffset = shadowOffset;
        this.shadowRadius = shadowRadius;
        this.shadowColor = shadowColor;
        fillPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        // Equals one dp, but never less than 1 pixel.
        borderPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The card shrinks by shadowRadius on every side and by shadowOffset more at the bottom,
        // keeping the shifted blur inside the bounds. Example: for 200 x 100 bounds, radius 8 and
        // offset 4, the card is 184 x 80.
        rect.set(b.left + shadowRadius, b.top + shadowRadius, b.right - shadowRadius, b.bottom - shadowRadius - shadowOffset);
        if (shadowRadius > 0) {
            // A zero radius would remove the shadow layer, so none is set.
            fillPaint.setShadowLayer(shadowRadius, 0, shadowOffset, shadowColor);
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
        // A border colour of 0 means no border.
        if (borderPaint.getColor() != 0) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter change only the fill, not the border or the shadow colour.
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
