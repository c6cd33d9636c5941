package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gaps between the cells of a grid, filled with a drawable: its intrinsic width separates the
 * columns and its intrinsic height the rows. Outer edges get no gap.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public ItemSpacingDecoration(Drawable divider) {
        this.divider = divider;
    }

    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spans = spanCount(parent);
        // Taking the column from the position assumes each item fills one span; without a grid
        // there is one column, and only the top gaps apply.
        int column = position % spans;
        int space = divider.getIntrinsicWidth();
        // Each column gives up an equal share of the gaps, so all cells keep one width.
        outRect.left = column * space / spans;
        // With 3 columns and a space of 9, column 0 gets 0 and 6, column 1 gets 3 and 3, and
        // column 2 gets 6 and 0. Each cell loses 6, and neighbouring sides add up to 9.
        outRect.right = space - (column + 1) * space / spans;
        // Every row except the first gets the row gap above it.
        outRect.top = position >= spans ? divider.getIntrinsicHeight() : 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int right = child.getRight() + lp.rightMargin;
            divider.setBounds(right, child.getTop(), right + divider.getIntrinsicWidth(), child.getBottom());
            divider.draw(c);
            int bottom = child.getBottom() + lp.bottomMargin;
            // The horizontal strip reaches one gap width past the child so that the crossing of
            // the gaps is filled too.
            divider.setBounds(child.getLeft(), bottom, child.getRight() + divider.getIntrinsicWidth(), bottom + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}
