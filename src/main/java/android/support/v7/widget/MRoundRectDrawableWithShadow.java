package android.support.v7.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The card view's rounded, shadowed background (package-private in cardview, hence this package)
 * as a public drawable, plus a colour veil over the card area for dimming a card.
 */
public class MRoundRectDrawableWithShadow extends RoundRectDrawableWithShadow {

    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Rect padding = new Rect();
    private final RectF cardRect = new RectF();

    public MRoundRectDrawableWithShadow(Resources resources, ColorStateList backgroundColor, float radius,
                                        float shadowSize, float maxShadowSize) {
        super(resources, backgroundColor, radius, shadowSize, maxShadowSize);
        // CardView sets the drawing helper when its first instance is made; a card drawn without
        // one needs a plain round-rect helper.
        if (sRoundRectHelper == null) {
            sRoundRectHelper = new RoundRectHelper() {
                @Override
                public void drawRoundRect(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
                }
            };
        }
    }

    /** Paints the card area (inside the shadow) with the colour, keeping the rounded corners. */
    public void drawForeground(Canvas canvas, int color) {
        // The padding is the shadow's inset around the card, so the rectangle below covers the
        // card face and leaves the shadow untouched.
        getPadding(padding);
        Rect bounds = getBounds();
        cardRect.set(bounds.left + padding.left, bounds.top + padding.top,
                bounds.right - padding.right, bounds.bottom - padding.bottom);
        // The paint is shared between calls, so each draw sets its colour again.
        foregroundPaint.setColor(color);
        float radius = getCornerRadius();
        canvas.drawRoundRect(cardRect, radius, radius, foregroundPaint);
    }
}
