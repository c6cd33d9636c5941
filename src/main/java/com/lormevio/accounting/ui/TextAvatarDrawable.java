package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Avatar made of the first character of a name, centred in the bounds in one colour (for
 * members and categories that have no picture). The text fills half the height unless a size is
 * set.
 */
public class TextAvatarDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private int textSize;

    public TextAvatarDrawable(String name, int color) {
        // Cutting by code point keeps a character outside the basic plane whole. A null or empty
        // name gives "", which draws nothing.
        text = TextUtils.isEmpty(name) ? "" : name.substring(0, name.offsetByCodePoints(0, 1));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(int size) {
        textSize = size;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A size of 0 or less falls back to half the bounds height, for example 48 px text in 96
        // px bounds.
        paint.setTextSize(textSize > 0 ? textSize : b.height() / 2f);
        // ascent is negative, so this shifts the baseline down by half the glyph height and
        // centres the text vertically.
        float baseline = b.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, b.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
