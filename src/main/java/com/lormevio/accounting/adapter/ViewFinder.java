package com.lormevio.accounting.adapter;

import android.util.SparseArray;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * Finds child views by id, typed by the caller's target.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /**
     * T is erased, so a wrong target type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    public static <T extends View> T findView(View parent, int id) {
        return find(parent, id);
    }

    /**
     * Holder-style lookup for list rows: the views found are kept on the row view, so a recycled
     * convertView is searched only once per id.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View convertView, int id) {
        // The cache is kept under its own tag key, so the row's plain tag is untouched.
        SparseArray<View> views = (SparseArray<View>) convertView.getTag(R.id.view_finder_cache);
        if (views == null) {
            views = new SparseArray<>();
            convertView.setTag(R.id.view_finder_cache, views);
        }
        View child = views.get(id);
        // An id not found is cached as null, so it is searched again on every call.
        if (child == null) {
            child = convertView.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}
