/*
 * Builds one path by joining a rounded box with a triangle. The box is inset by half the border
 * width and pushed down by the arrow height, and the triangle's tip touches the top of the bounds.
 * The same path is filled and, when the border width is positive, stroked, so the border runs
 * round the arrow without a seam. getPadding reports the arrow height plus the rounded-up border
 * width, so content sits inside the box.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Speech-bubble background for pop-ups: a rounded box with an arrow on its top edge pointing up
 * at the anchor, {@code arrowOffset} pixels from the left, and an optional border. Content should
 * be padded down by the arrow height.
 */
public class ArrowBackgroundDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final float radius;
    private final float arrowOffset;
    private final float arrowHeight;
    private final float borderWidth;

    /** White bubble with an 8dp arrow. */
    public ArrowBackgroundDrawable(Context context, int arrowOffset, int radius) {
        // The 8dp arrow height is turned into pixels with the screen density. A border width of 0
        // means no border is drawn.
        this(radius, 0xFFFFFFFF, arrowOffset, (int) (8 * context.getResources().getDisplayMetrics().density), 0, 0);
    }

    public ArrowBackgroundDrawable(int radius, int color, int arrowOffset, int arrowHeight, int borderColor, int borderWidth) {
        this.radius = radius;
        this.arrowOffset = arrowOffset;
        this.arrowHeight = arrowHeight;
        this.borderWidth = borderWidth;
        fillPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A stroke is centred on the path, so insetting by half the width keeps the whole border
        // inside the bounds.
        float inset = borderWidth / 2f;
        box.set(b.left + inset, b.top + arrowHeight + inset, b.right - inset, b.bottom - inset);
        // The tip is held at least radius plus arrowHeight from each side of the box, so the
        // arrow's base never reaches a rounded corner. With bounds 0 to 200, radius 10, arrow
        // height 8 and offset 300, the tip lands at min(300, 182), which is 182.
        float tip = Math.max(box.left + radius + arrowHeight, Math.min(b.left + arrowOffset, box.right - radius - arrowHeight));
        path.reset();
        path.addRoundRect(box, radius, radius, Path.Direction.CW);
        Path arrow = new Path();
        arrow.moveTo(tip - arrowHeight, box.top);
        arrow.lineTo(tip, b.top + inset);
        arrow.lineTo(tip + arrowHeight, box.top);
        arrow.close();
        // The union merges the two outlines into one, so the stroke does not cross the arrow's
        // base.
        path.op(arrow, Path.Op.UNION);
        canvas.drawPath(path, fillPaint);
        if (borderWidth > 0) {
            canvas.drawPath(path, borderPaint);
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        int pad = (int) Math.ceil(borderWidth);
        // Padding is whole pixels, and the border width is rounded up so content never overlaps
        // the stroke.
        padding.set(pad, (int) arrowHeight + pad, pad, pad);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is applied to the fill paint only.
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
