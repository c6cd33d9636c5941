package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical list layout of the assets tab.
 */
public class JZLinearLayoutManager extends LinearLayoutManager {

    /**
     * Uses the LinearLayoutManager defaults: vertical and not reversed.
     */
    public JZLinearLayoutManager(Context context) {
        super(context);
    }
}
