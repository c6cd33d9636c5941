/*
 * Draws a full-width rounded track and, over it, a bar whose right edge sits at the stored
 * fraction of the width; each setter recolours or clamps and requests a redraw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar of a report row: a rounded bar in the category colour, as long as the given
 * fraction (0..1) of the view's width, over a light track.
 */
public class FormColorPercentColumn extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float percent;

    public FormColorPercentColumn(Context context) {
        this(context, null);
    }

    public FormColorPercentColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xFFF2F2F2);
        barPaint.setColor(0xFFF5A623);
    }

    public void setColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setColor(String color) {
        setColor(JZImageView.parseColor(color));
    }

    public void setPercent(double percent) {
        // Values outside 0..1 are clamped, e.g. 1.3 draws a full bar and -0.2 none.
        this.percent = (float) Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height as corner radius gives both shapes round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // The same rect is reused with only its right edge moved, e.g. a 300 px view at 0.4 ends
        // the bar at 120; a zero-length bar is skipped.
        rect.right = getWidth() * percent;
        if (rect.right > 0) {
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
    }
}
