package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A page whose header scrolls away before its list does: {@link ScrollableLayout} and the
 * interface its list pages implement.
 */
public class ScrollLayout {

    /**
     * Only holds the nested types and is never instantiated.
     */
    private ScrollLayout() {
    }

    public static class ScrollLayoutListener {

        private ScrollLayoutListener() {
        }

        /** A page holding the list that scrolls once the header is gone. */
        public interface ScrollableChild {
            View getScrollableView();
        }
    }

    /** Knows the list page now shown, and whether its list is scrolled to the top. */
    public static class Helper {
        private ScrollLayoutListener.ScrollableChild child;

        public void setCurrentScrollableContainer(ScrollLayoutListener.ScrollableChild child) {
            this.child = child;
        }

        /**
         * Same as setCurrentScrollableContainer; the last page bound is the one consulted.
         */
        public void bindChild(ScrollLayoutListener.ScrollableChild child) {
            setCurrentScrollableContainer(child);
        }

        /**
         * True when no page is bound, the page has no list, or its list cannot scroll further up,
         * so a missing list never keeps the header from coming back.
         */
        boolean isListAtTop() {
            View list = child == null ? null : child.getScrollableView();
            return list == null || !list.canScrollVertically(-1);
        }
    }

    /**
     * Vertical layout whose first child is the header. Dragging up first scrolls the header away
     * (all but {@code childHeadHeight} of it), then the list scrolls; dragging down scrolls the
     * list back to its top before the header returns. The content below the header is made as
     * tall as the page less the part of the header that stays.
     */
    public static class ScrollableLayout extends LinearLayout {

        private final Helper helper = new Helper();
        private final int touchSlop;
        private int childHeadHeight;
        private int maxY;
        private float lastY;
        private float downY;
        private boolean dragging;
        private OnScrollListener onScrollListener;

        public ScrollableLayout(Context context) {
            this(context, null);
        }

        public ScrollableLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(VERTICAL);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public Helper getHelper() {
            return helper;
        }

        public void setChildHeadHeight(int height) {
            childHeadHeight = height;
            requestLayout();
        }

        public void setOnScrollListener(OnScrollListener listener) {
            onScrollListener = listener;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // With fewer than two children maxY keeps its earlier value (0 until the first full
            // measure).
            if (getChildCount() < 2) {
                return;
            }
            View header = getChildAt(0);
            // How far the header can scroll away, never negative. Example: header 300 px and
            // childHeadHeight 80 give maxY 220.
            maxY = Math.max(0, header.getMeasuredHeight() - childHeadHeight);
            int pageHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Example: page 1000 px and childHeadHeight 80 give content 920 px, which exactly
            // fills the page once the header has scrolled by maxY.
            int contentHeight = Math.max(0, pageHeight - childHeadHeight);
            for (int i = 1; i < getChildCount(); i++) {
                View content = getChildAt(i);
                content.measure(getChildMeasureSpec(widthMeasureSpec, 0, content.getLayoutParams().width),
                        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
            }
            // The layout reports only the page height; the extra height of header plus content is
            // reached by scrolling, not by growing.
            setMeasuredDimension(getMeasuredWidth(), pageHeight);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Both marks are reset on each new gesture; dragging stays false until a move
                    // shows the header should take over.
                    lastY = downY = ev.getY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getY() - downY;
                    // The gesture is taken only past the touch slop and only in a direction the
                    // header can still move. Otherwise the child keeps it, for example so the list
                    // scrolls.
                    if (Math.abs(dy) > touchSlop && wantsDrag(dy)) {
                        dragging = true;
                        // Moving starts from this point, so the header does not jump by the slop
                        // distance.
                        lastY = ev.getY();
                    }
                    break;
                default:
                    break;
            }
            return dragging;
        }

        /** Up while the header shows, or down while the header is partly gone and the list is at its top. */
        private boolean wantsDrag(float dy) {
            int y = getScrollY();
            return dy < 0 ? y < maxY : y > 0 && helper.isListAtTop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A finger moving up (y falling) raises the scroll; scrollTo keeps it within
                    // 0..maxY.
                    scrollTo(0, (int) (getScrollY() + lastY - ev.getY()));
                    lastY = ev.getY();
                    return true;
                default:
                    // UP, CANCEL and any other action end the drag.
                    dragging = false;
                    return true;
            }
        }

        @Override
        public void scrollTo(int x, int y) {
            // x is ignored and the layout never scrolls sideways. The listener hears the clamped
            // value on every call, even when it has not changed.
            int clamped = Math.max(0, Math.min(y, maxY));
            super.scrollTo(0, clamped);
            if (onScrollListener != null) {
                onScrollListener.onScroll(clamped, maxY);
            }
        }

        public interface OnScrollListener {
            void onScroll(int currentY, int maxY);
        }
    }
}
