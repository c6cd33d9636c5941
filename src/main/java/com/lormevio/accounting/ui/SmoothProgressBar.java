package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A thin horizontal bar that runs without a known end while a page loads. */
public class SmoothProgressBar extends ProgressBar {
    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // Always uses the horizontal bar style, whatever style attribute the caller passes.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
