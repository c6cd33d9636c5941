// Stand-in for Google flexbox-layout 1.0.0 (com.google.android.flexbox; the support-library build is not served on Maven Central).
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays items out left to right in rows (FlexDirection.ROW); with FlexWrap.WRAP an item that
 * does not fit the rest of a row starts a new one. Rows are placed at the start, end or centre
 * (JustifyContent) and scroll vertically.
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int flexDirection = FlexDirection.ROW;
    private int flexWrap = FlexWrap.WRAP;
    private int justifyContent = JustifyContent.FLEX_START;
    private int scrollY;
    private int contentHeight;

    public FlexboxLayoutManager(Context context) {
    }

    public void setFlexDirection(int flexDirection) {
        this.flexDirection = flexDirection;
        requestLayout();
    }

    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    /**
     * Plain RecyclerView params, unlike the library, whose own LayoutParams carry per-item flex
     * attributes such as grow and shrink.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every item is attached and placed on each pass, unlike the library, which lays out only
        // the items that fill the visible area.
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            contentHeight = 0;
            scrollY = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int lineWidth = Math.max(0, right - left);
        int top = getPaddingTop() - scrollY;
        int lineStart = 0;
        View[] views = new View[count];
        int[] widths = new int[count];
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            views[i] = view;
            widths[i] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            heights[i] = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
        }
        int used = 0;
        for (int i = 0; i <= count; i++) {
            boolean wrap = i < count && flexWrap == FlexWrap.WRAP && i > lineStart && used + widths[i] > lineWidth;
            if (i == count || wrap) {
                top += layoutLine(views, widths, heights, lineStart, i, left, lineWidth - used, top);
                lineStart = i;
                used = 0;
            }
            if (i < count) {
                used += widths[i];
            }
        }
        contentHeight = top + scrollY - getPaddingTop();
    }

    /** Places items [from, to) in one row; returns the row's height. */
    private int layoutLine(View[] views, int[] widths, int[] heights, int from, int to, int left, int free, int top) {
        int x = left;
        if (justifyContent == JustifyContent.FLEX_END) {
            x += Math.max(0, free);
        } else if (justifyContent == JustifyContent.CENTER) {
            x += Math.max(0, free) / 2;
        }
        // Row-reverse only reverses item order within a line, still packed from the left, unlike
        // the library, which starts such lines at the right edge.
        boolean reverse = flexDirection == FlexDirection.ROW_REVERSE;
        int lineHeight = 0;
        for (int i = from; i < to; i++) {
            lineHeight = Math.max(lineHeight, heights[i]);
        }
        for (int k = from; k < to; k++) {
            int i = reverse ? to - 1 - (k - from) : k;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) views[i].getLayoutParams();
            int l = x + lp.leftMargin;
            int t = top + lp.topMargin;
            layoutDecorated(views[i], l, t, l + getDecoratedMeasuredWidth(views[i]), t + getDecoratedMeasuredHeight(views[i]));
            x += widths[i];
        }
        return lineHeight;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int visible = getHeight() - getPaddingTop() - getPaddingBottom();
        int max = Math.max(0, contentHeight - visible);
        int target = Math.max(0, Math.min(max, scrollY + dy));
        int consumed = target - scrollY;
        scrollY = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
