/*
 * Turns a downward drag that starts while every visible child is scrolled to the top into a pull
 * gesture. onInterceptTouchEvent takes the gesture from a child once the finger has moved past the
 * touch slop, and onTouchEvent reports the damped offset and then, on release, whether it passed
 * the threshold. downY is reset at the start of the pull, so the slop distance is not counted in
 * the offset.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The account page's content: when its content is scrolled to the top and the user drags further
 * down, the drag is reported to the listener (start, offset, end), and a drag beyond the threshold
 * counts as pulled (the page then opens a new record).
 */
public class MainPullView extends FrameLayout {

    public interface PullListener {
        void onPullStart();

        void onPulling(float offset);

        void onPullEnd(boolean pulled);
    }

    /** Drag distance (after damping) that counts as pulled, in dp. */
    private static final int PULL_THRESHOLD_DP = 60;
    /** Only half of the finger's movement is applied. */
    private static final float DAMPING = 0.5f;

    private final int touchSlop;
    private PullListener pullListener;
    private float downY;
    private boolean pulling;
    private float offset;

    public MainPullView(Context context) {
        this(context, null);
    }

    public MainPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullListener(PullListener pullListener) {
        this.pullListener = pullListener;
    }

    /**
     * Returns false as soon as any visible child can still scroll up. With no visible children it
     * counts as at the top.
     */
    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move larger than the touch slop starts a pull. Returning true
                // takes the rest of the gesture from the child.
                if (!pulling && ev.getY() - downY > touchSlop && contentAtTop()) {
                    startPull(ev.getY());
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A down event reaches this view only if no child took it. The view claims the
                // gesture only while the content is at the top.
                return contentAtTop();
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    if (ev.getY() - downY > touchSlop && contentAtTop()) {
                        startPull(ev.getY());
                    }
                    return pulling;
                }
                // The offset is measured from where the pull began and halved, and clamped at 0
                // when the finger moves back above that point. For example, 100 px of finger
                // travel gives an offset of 50.
                offset = Math.max(0f, (ev.getY() - downY) * DAMPING);
                if (pullListener != null) {
                    pullListener.onPulling(offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // Only a release counts, never a cancel. At density 2 the threshold is 120 px
                    // of offset, which is 240 px of finger travel.
                    boolean pulled = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && offset >= PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
                    offset = 0f;
                    if (pullListener != null) {
                        pullListener.onPullEnd(pulled);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startPull(float y) {
        pulling = true;
        // Moving the reference point here makes the offset start at 0 instead of jumping by the
        // slop.
        downY = y;
        offset = 0f;
        if (pullListener != null) {
            pullListener.onPullStart();
        }
    }
}
