/*
 * Moves an activity's content view into a FrameLayout where a ViewDragHelper drags that view
 * sideways, but only when the touch starts at the left edge. attachToActivity must run once the
 * decor view has its child and before any drag, because capture compares against content and
 * finishing needs activity. Letting go settles the view either fully to the right, which finishes
 * the activity with no transition, or back to 0. computeScroll drives that settle frame by frame.
 */
package com.lormevio.accounting.swipebacklayout;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content so that dragging it from the left edge to the right closes the
 * activity.
 */
public class SwipeBackLayout extends FrameLayout {
    /** Share of the width the content must be dragged (or flung) past to close the activity. */
    private static final float CLOSE_THRESHOLD = 0.3f;

    private final ViewDragHelper dragHelper;
    private Activity activity;
    private View content;
    private boolean enableGesture = true;

    public SwipeBackLayout(Context context) {
        super(context);
        // Edge tracking must be on, or isEdgeTouched in tryCaptureView never reports the left edge
        // and no drag starts.
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /** Moves the activity's content (the decor view's first child) into this layout. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // A view can have only one parent, so the content is removed from the decor before it is
        // added here; this layout then takes its place as the decor's child.
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return false;
        }
        try {
            // If the helper throws this exception while reading the event, the touch is not
            // intercepted and the child views get it.
            return dragHelper.shouldInterceptTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture) {
            return false;
        }
        // Returning true keeps this view receiving the rest of the gesture, so the helper sees the
        // moves and the release.
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // While the settle has not ended, another frame is asked for, and this method runs again
        // on that frame.
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the content view can be dragged, and only by a pointer that went down on the
            // left edge.
            return child == content && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return child.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between its own place (0) and one full width to the right, so it
            // can never move left.
            return Math.min(child.getWidth(), Math.max(0, left));
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            int width = child.getWidth();
            // With a width of 1000, a release at left 350 (over 300) closes, while one at left 250
            // springs back to 0. Any rightward velocity closes, however short the drag.
            boolean close = xvel > 0 || child.getLeft() > width * CLOSE_THRESHOLD;
            dragHelper.settleCapturedViewAt(close ? width : 0, 0);
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
            // isFinishing makes finish run only once while the position keeps being reported at
            // the full width.
            if (left >= child.getWidth() && activity != null && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
