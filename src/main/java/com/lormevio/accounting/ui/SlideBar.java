/*
 * Draws the 27 index labels in equal bands from top to bottom and maps a touch's vertical position
 * to the band under it. Every down and move event reports the label under the finger, so sliding
 * reports each band it passes, often the same label several times.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside a list: "常" (the common entries) and A to Z top to bottom; touching or
 * sliding over a letter reports it.
 */
public class SlideBar extends View {

    private static final String[] LETTERS = {"常", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public interface OnAssortTouchListener {
        void onTouchAssort(String s);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnAssortTouchListener listener;

    public SlideBar(Context context) {
        this(context, null);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchAssortListener(OnAssortTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each label gets height / 27. Putting the baseline at 0.8 of the band keeps the glyphs
        // inside their band.
        float cell = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Uses the same banding as onDraw. On a 540 px tall bar, a touch at y = 100 gives
            // (int) (100 / 540 * 27) = 5, which is "E".
            int index = (int) (event.getY() / getHeight() * LETTERS.length);
            // Drags beyond the bar's ends can produce indexes outside the table; these report
            // nothing.
            if (index >= 0 && index < LETTERS.length && listener != null) {
                listener.onTouchAssort(LETTERS[index]);
            }
            // Consuming the down event is what brings the following move events to this view.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
