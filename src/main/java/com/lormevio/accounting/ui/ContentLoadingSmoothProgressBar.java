/*
 * Delays showing a progress bar by MIN_DELAY ms and, once shown, keeps it visible for at least
 * MIN_SHOW_TIME ms. show and hide post delayedShow and delayedHide, using showPosted and
 * hidePosted so each is queued at most once. startTime marks when the bar became visible, or -1,
 * and dismissed stops a queued show from taking effect after hide.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 针对progressbar 采用最小显示时间
 */
public class ContentLoadingSmoothProgressBar extends SmoothProgressBar {

    private static final int MIN_SHOW_TIME = 500;

    private static final int MIN_DELAY = 500;

    private long startTime = -1;

    private boolean hidePosted;
    private boolean showPosted;
    private boolean dismissed = false;

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ContentLoadingSmoothProgressBar(Context context) {
        this(context, null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pending runnables are dropped on attach and detach so none fire across a window change.
        cancelPendingCallbacks();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPendingCallbacks();
    }

    private void cancelPendingCallbacks() {
        removeCallbacks(delayedHide);
        removeCallbacks(delayedShow);
        hidePosted = false;
        showPosted = false;
    }
    private final Runnable delayedHide = new Runnable() {
        @Override
        public void run() {
            hidePosted = false;
            startTime = -1;
            setVisibility(GONE);
        }
    };
    private final Runnable delayedShow = new Runnable() {
        @Override
        public void run() {
            showPosted = false;
            if (!dismissed) {
                startTime = System.currentTimeMillis();
                setVisibility(VISIBLE);
            }
        }
    };

    public void hide() {
        dismissed = true;
        removeCallbacks(delayedShow);
        showPosted = false;
        // Example: shown at t and hidden at t+200 gives diff 200, so the hide is posted 500-200 =
        // 300 ms later; a bar never made visible (startTime -1) is hidden at once.
        long diff = System.currentTimeMillis() - startTime;
        if (diff >= MIN_SHOW_TIME || startTime == -1) {
            setVisibility(GONE);
        } else {
            if (!hidePosted) {
                postDelayed(delayedHide, MIN_SHOW_TIME - diff);
                hidePosted = true;
            }
        }
    }

    public void show() {
        // Resetting startTime makes a hide that arrives before delayedShow runs take effect
        // immediately.
        startTime = -1;
        dismissed = false;
        removeCallbacks(delayedHide);
        hidePosted = false;
        if (!showPosted) {
            postDelayed(delayedShow, MIN_DELAY);
            showPosted = true;
        }
    }

}
