/*
 * Measures and places up to nine children as equal squares in three columns, with a gap of 4
 * density-scaled pixels between cells. Children past the ninth are neither measured nor laid out.
 * Both passes compute the cell from the width in the same way, so measured and laid-out sizes
 * agree.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Up to nine pictures in a grid of three square columns with small gaps.
 */
public class NineGridlayout extends ViewGroup {

    private static final int COLUMNS = 3;
    private final int gap;

    public NineGridlayout(Context context) {
        this(context, null);
    }

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * getResources().getDisplayMetrics().density);
    }

    private int cellSize(int width) {
        // Takes the width, subtracts horizontal padding and two gaps, and splits the rest three
        // ways with integer division. For 300 px wide, no padding and gap 8: (300 - 16) / 3 = 94.
        return (width - getPaddingLeft() - getPaddingRight() - gap * (COLUMNS - 1)) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = cellSize(width);
        int count = Math.min(getChildCount(), COLUMNS * COLUMNS);
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(spec, spec);
        }
        // Rounds up, so five children need two rows. The height adds one gap between rows and is 0
        // with no children.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        int count = Math.min(getChildCount(), COLUMNS * COLUMNS);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // i % 3 is the column and i / 3 the row, so the fifth child (i = 4) sits in column 1,
            // row 1.
            int left = getPaddingLeft() + (i % COLUMNS) * (cell + gap);
            int top = getPaddingTop() + (i / COLUMNS) * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
