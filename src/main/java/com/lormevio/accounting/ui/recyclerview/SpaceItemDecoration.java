/*
 * getItemOffsets reserves room for each divider and onDraw paints it; both use hasDividerAfter and
 * the same size and margins, so the paint lands in the reserved gap. The room is the line's size
 * plus the margins across the list's direction, while the margins along it shorten the line.
 * Vertical lists get horizontal lines under rows, and horizontal lists get vertical lines to the
 * right of them. Settings are plain fields read on each layout and draw, so a change shows after
 * the list lays out or redraws again.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider lines between list rows: {@code size} pixels thick in a colour (a thin grey by default),
 * inset by margins. A divider follows every row, the last one included unless hidden; lines can be
 * added above the first row and down both sides of each row. Several setters are other names for
 * the same setting, as the screens call them.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    /**
     * Line thickness in pixels; also the width of each side border.
     */
    private int size = 1;
    /**
     * Compared with VERTICAL only, so any other value acts as horizontal.
     */
    private int orientation = LinearLayoutManager.VERTICAL;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * A line above the first row only.
     */
    private boolean showTop;
    /**
     * Whether the last row gets its line; every other row always does.
     */
    private boolean showLast = true;
    /**
     * Side lines are drawn in vertical lists only, though both orientations reserve their space.
     */
    private boolean sideBorder;

    public SpaceItemDecoration() {
        // A 1px light grey line.
        this(1, 0xFFE5E5E5);
    }

    public SpaceItemDecoration(int size, int color) {
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setHeight(int size) {
        setSize(size);
    }

    public void setDividerHeight(int size) {
        setSize(size);
    }

    public void setDividerSize(int size) {
        setSize(size);
    }

    public void setSpacing(int size) {
        setSize(size);
    }

    /** {@link LinearLayoutManager#VERTICAL} (the default) or {@link LinearLayoutManager#HORIZONTAL}. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setMargin(int left, int top, int right, int bottom) {
        setMargins(left, top, right, bottom);
    }

    public void setDividerMargin(int left, int top, int right, int bottom) {
        setMargins(left, top, right, bottom);
    }

    public void setInsets(int left, int top, int right, int bottom) {
        setMargins(left, top, right, bottom);
    }

    public void hideLastDivider() {
        showLast = false;
    }

    public void showBottomDivider() {
        showLast = true;
    }

    public void showTopDivider() {
        showTop = true;
    }

    /** Lines above the first row and below the last. */
    public void setIncludeEdges() {
        showTop = true;
        showLast = true;
    }

    public void showSideBorder() {
        sideBorder = true;
    }

    /** Settings take effect when added to the list; kept for the screens that finish with it. */
    public void build() {
    }

    public void applySettings() {
        build();
    }

    private boolean vertical() {
        return orientation == LinearLayoutManager.VERTICAL;
    }

    private int thickness() {
        // With size 1 and margins of 8 top and 8 bottom, a vertical list leaves a 17px gap below a
        // row.
        return vertical() ? marginTop + size + marginBottom : marginLeft + size + marginRight;
    }

    private boolean hasDividerAfter(int position, int count) {
        return position < count - 1 || showLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view being removed or not yet bound has no adapter position and gets no space.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int count = state.getItemCount();
        int after = hasDividerAfter(position, count) ? thickness() : 0;
        int before = showTop && position == 0 ? thickness() : 0;
        // Side borders take the size only, with no margins.
        int side = sideBorder ? size : 0;
        if (vertical()) {
            // Side room left and right, the divider gap above the first row and below each divided
            // row.
            outRect.set(side, before, side, after);
        } else {
            // Horizontal swaps the axes: the divider gaps go left and right, the side room top and
            // bottom.
            outRect.set(before, side, after, side);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (vertical()) {
                // The line spans the list's inner width less the side margins.
                int left = parent.getPaddingLeft() + marginLeft;
                int right = parent.getWidth() - parent.getPaddingRight() - marginRight;
                if (hasDividerAfter(position, count)) {
                    // Starts marginTop below the row, inside the gap reserved under it.
                    int top = child.getBottom() + marginTop;
                    c.drawRect(left, top, right, top + size, paint);
                }
                if (showTop && position == 0) {
                    // The top line sits marginBottom plus its own size above the first row's top.
                    int top = child.getTop() - marginBottom - size;
                    c.drawRect(left, top, right, top + size, paint);
                }
                if (sideBorder) {
                    // Side borders hug the row's left and right edges, just outside them.
                    c.drawRect(child.getLeft() - size, child.getTop(), child.getLeft(), child.getBottom(), paint);
                    c.drawRect(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom(), paint);
                }
            } else {
                int top = parent.getPaddingTop() + marginTop;
                int bottom = parent.getHeight() - parent.getPaddingBottom() - marginBottom;
                if (hasDividerAfter(position, count)) {
                    // Starts marginLeft to the right of the row and runs between the top and
                    // bottom bounds.
                    int left = child.getRight() + marginLeft;
                    c.drawRect(left, top, left + size, bottom, paint);
                }
                if (showTop && position == 0) {
                    int left = child.getLeft() - marginRight - size;
                    c.drawRect(left, top, left + size, bottom, paint);
                }
            }
        }
    }
}
