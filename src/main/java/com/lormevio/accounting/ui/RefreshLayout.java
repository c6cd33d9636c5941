/*
 * Pull-to-refresh container for a header view and a content view, moving both only through
 * translationY. dispatchTouchEvent feeds vertical drags to moveContent before children see them.
 * Downward drags pull the content once it can no longer scroll up, with the header sliding down
 * just above it, and upward drags shrink the pull first. On release, settleRefresh either slides
 * both back or parks the content one header height down and fires the listener, animating through
 * ScrollerCompat and computeScroll. While refreshing, the content stays at least one header height
 * down until setRefreshState(false) or the optional timeout ends it.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lormevio.accounting.R;

@SuppressWarnings("unused")
public class RefreshLayout extends RelativeLayout {

    private View refreshView, contentView;
    private ScrollerCompat scroller;
    private float lastY;
    private RefreshListener refreshListener;

    private int refreshViewId, contentViewId;
    /**
     * Milliseconds before the refresh ends on its own; only values above 0 schedule it.
     */
    private int refreshTimeout = -1;
    private boolean refreshing = false;

    /**
     * ends the refresh and scrolls the content back
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            settleRefresh(true);
        }
    };

    public RefreshLayout(Context context) {
        super(context);
        init(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RefreshLayout, 0, 0);
        if (ta != null) {
            refreshViewId = ta.getResourceId(R.styleable.RefreshLayout_refreshView, refreshViewId);
            contentViewId = ta.getResourceId(R.styleable.RefreshLayout_contentView, contentViewId);
            refreshTimeout = ta.getInt(R.styleable.RefreshLayout_refreshTimeout, -1);
            ta.recycle();
        }
        scroller = ScrollerCompat.create(context);
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setRefreshTimeout(int millis) {
        refreshTimeout = millis;
    }

    /**
     * Both views must already be resolved. true snaps the header fully in and the content one
     * header height down without animation. false drops any pending timeout and ends the refresh
     * with the scroll-back animation on the next message-loop pass.
     */
    public void setRefreshState(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            refreshView.setTranslationY(0);
            contentView.setTranslationY(refreshView.getHeight());
        } else {
            removeCallbacks(refreshRunnable);
            post(refreshRunnable);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    protected void onFinishInflate() {
        int childCount = getChildCount();
        // Views are first resolved from the refreshView/contentView attribute ids. With neither
        // found, the first child is the header and the second the content. With only one found,
        // the other becomes whichever of the first two children it is not.
        if (childCount >= 2) {
            if (refreshViewId != 0 && refreshView == null) {
                refreshView = findViewById(refreshViewId);
            }

            if (contentViewId != 0 && contentView == null) {
                contentView = findViewById(contentViewId);
            }

            if (contentView == null && refreshView == null) {
                refreshView = getChildAt(0);
                contentView = getChildAt(1);
            } else if (contentView == null && refreshView != null || contentView != null && refreshView == null) {

                View child1 = getChildAt(0);
                View child2 = getChildAt(1);
                if (refreshView == null) {
                    refreshView = contentView != child1 ? child1 : child2;

                } else {
                    contentView = refreshView != child1 ? child1 : child2;
                }
            }
        } else if (childCount == 1) {
            // A single child becomes the content only; without a header, touch handling passes
            // every event through.
            contentView = getChildAt(0);
        }

        if (refreshView != null) {
            // Moves the header last in drawing order so it covers the content where they overlap.
            refreshView.bringToFront();
        }

        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the header's measured height is available; the header then starts hidden
        // exactly its own height above the top.
        post(new Runnable() {
            @Override
            public void run() {
                if (refreshView != null) {
                    refreshView.setTranslationY(-refreshView.getHeight());
                }
            }
        });
    }

    @Override
    public void computeScroll() {
        if (refreshView != null && contentView != null && scroller.computeScrollOffset()) {
            // The header hangs directly above the content and never goes below 0.
            refreshView.setTranslationY(Math.min(scroller.getCurrY() - refreshView.getHeight(), 0));
            contentView.setTranslationY(scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }

    private void settleRefresh(boolean cancel) {
        if (scroller.computeScrollOffset()) {
            scroller.abortAnimation();
        }

        int fromY = (int) contentView.getTranslationY();

        // A pull shorter than the header, or an explicit end, scrolls back to 0.
        if (cancel || contentView.getTranslationY() < refreshView.getHeight()) {
            refreshing = false;
            scroller.startScroll(0, fromY, 0, 0 - fromY);

        } else {
            // The listener fires and the timeout is scheduled only on the change into refreshing,
            // not on every release during a refresh.
            if (!refreshing) {
                refreshing = true;
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }

                if (refreshTimeout > 0) {
                    removeCallbacks(refreshRunnable);
                    postDelayed(refreshRunnable, refreshTimeout);
                }
            }

            scroller.startScroll(0, fromY, 0, refreshView.getHeight() - fromY);

        }
        postInvalidate();
    }

    private boolean moveContent(float dy) {

        int refreshViewHeight = refreshView.getHeight();

        // New content offset: never above the top, and while refreshing never less than one header
        // height.
        float translateDy = Math.max(0, contentView.getTranslationY() + dy);
        if (refreshing) {
            translateDy = Math.max(translateDy, refreshViewHeight);
        }
        boolean needUpdate = contentView.getTranslationY() != translateDy;

        if (needUpdate) {

            if (translateDy < refreshViewHeight) {
                // The header follows the drag but stays at or above 0, and is pulled down if
                // needed so its bottom meets the content's top; e.g. with a 100 px header, content
                // moved from rest to 30 puts the header at −70.
                float refreshDy = Math.min(refreshView.getTranslationY() + dy, 0);
                if (refreshViewHeight + refreshDy < translateDy) {
                    refreshDy = translateDy - refreshViewHeight;
                }
                refreshView.setTranslationY(refreshDy);

            } else if (refreshView.getTranslationY() != 0) {
                refreshView.setTranslationY(0);
            }

            contentView.setTranslationY(translateDy);
        }

        // true only when the content actually moved, which tells dispatchTouchEvent the move was
        // consumed.
        return needUpdate;
    }

    public boolean superDispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When disabled, or without both views, the layout behaves like a plain RelativeLayout.
        if (!isEnabled() || contentView == null || refreshView == null) {
            return superDispatchTouchEvent(event);
        }
        boolean handled = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // The down event always reaches the children, but the layout reports it handled,
                // so the rest of the gesture still comes here.
                superDispatchTouchEvent(event);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // Every release settles, even with no pull, which then starts a zero-length
                // scroll.
                settleRefresh(false);
                handled = superDispatchTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                lastY = event.getY();

                boolean down = dy > 0;
                boolean canScrollUp = ViewCompat.canScrollVertically(contentView, -1);
                // Down drags move the content only when it cannot scroll up, while up drags first
                // try to retract the pull. A move consumed by moveContent is not forwarded, and
                // handled stays true.
                if ((down || !moveContent(dy)) && (canScrollUp || !moveContent(dy))) {
                    handled = superDispatchTouchEvent(event);
                }
                break;
            default:
                handled = superDispatchTouchEvent(event);
                break;
        }

        return handled;
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
