/*
 * Keeps the base adapter's hasMorePages answer off until enableLoadMore is called; after that it
 * reports whatever the base adapter says, and nothing here turns it off again.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.content.Context;

import com.lormevio.accounting.adapter.BaseRecyclerAdapter;

/**
 * {@link BaseRecyclerAdapter} for paged lists whose screen turns paging on explicitly.
 */
public abstract class CommonRecyclerAdapter<T> extends BaseRecyclerAdapter<T> {

    private boolean loadMoreEnabled;

    public CommonRecyclerAdapter(Context context) {
        super(context);
    }

    public void enableLoadMore() {
        loadMoreEnabled = true;
    }

    @Override
    public boolean hasMorePages() {
        return loadMoreEnabled && super.hasMorePages();
    }
}
