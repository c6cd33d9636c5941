/*
 * TextView that stores a number as grouped money text from AppUtils and keeps a list of DigitSlot
 * entries, each holding a position and a ScrollerCompat. setNumber and any change to text colour,
 * size or line spacing call rebuildDigits, which clears the list and derives a per-character slot
 * width from the measured text.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class RunningNumTextView extends TextView {

    private static final int MAX_COUNT = 1000;
    private String text;

    private List<DigitSlot> digitSlots = new ArrayList<>();

    public RunningNumTextView(Context context) {
        super(context);
    }

    public RunningNumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RunningNumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor sets an initial value; with the others, text stays null until
        // setNumber is called.
        setNumber(0d);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        rebuildDigits();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        rebuildDigits();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        rebuildDigits();
    }

    private void rebuildDigits() {
        digitSlots.clear();
        // With no number set yet, the slot list stays empty.
        if (text == null) {
            return;
        }

        // Average character width rounded up; e.g. text 61 px wide with 8 characters gives 8 px.
        int slotWidth = (int) Math.ceil(getPaint().measureText(text) / text.length());
        DigitSlot slot = new DigitSlot();

        for (char c : text.toCharArray()) {

        }
    }

    /**
     * set running number
     */
    public void setNumber(double num) {
        text = AppUtils.formatMoneyGrouped(num);
        rebuildDigits();
    }

    @Override
    protected void onDraw(Canvas canvas) {

    }

    private static class DigitSlot {
        int position;
        ScrollerCompat scroller;
    }
}
