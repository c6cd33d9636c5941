/*
 * Adds no drawing beyond View's own. On each size change it rebuilds a ten-slot Star array and a
 * fresh anti-aliased fill Paint in the skin_color_text_third colour, and passes the new width and
 * height to Star.init once per slot.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

public class StarView extends View {

    private static final int MAX_RATING = 5;
    private static final int STAR_COUNT = 10;

    private Star[] stars;

    public StarView(Context context) {
        super(context);
    }

    public StarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips rebuilding when the size is unchanged; the first layout reports an old size of 0
        // by 0, so any non-empty size triggers it.
        if (w != oldw || h != oldh) {
            initStars(w, h);
        }
    }

    private void initStars(int w, int h) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getContext().getColor(R.color.skin_color_text_third));
        paint.setStyle(Paint.Style.FILL);

        // A new array replaces the previous one on every rebuild.
        stars = new Star[STAR_COUNT];
        for (Star star : stars) {
            Star.init(w, h, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
