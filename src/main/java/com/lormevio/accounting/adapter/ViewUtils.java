package com.lormevio.accounting.adapter;

import android.view.View;

/**
 * View lookups for list rows; the same lookups as {@link ViewFinder}.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static <T extends View> T findView(View parent, int id) {
        return ViewFinder.find(parent, id);
    }

    /**
     * Shares ViewFinder's per-row cache.
     */
    public static <T extends View> T get(View convertView, int id) {
        return ViewFinder.get(convertView, id);
    }
}
