/*
 * Wraps another BaseListAdapter and adds one footer row after its rows. When the loading footer is
 * bound, it asks the loader for the next page. A successful callback announces the new rows and
 * advances the page counter, while a failure turns the footer into the "no more" row. Footer view
 * types are the layout ids themselves, and every other position is forwarded to the wrapped
 * adapter.
 */
package com.lormevio.accounting.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;

public class LoadMoreAdapter extends BaseListAdapter<String, LoadMoreAdapter.LoadingViewHolder> {

    /**
     * Page numbers start at 1 and advance by one after each successful load.
     */
    private int currentPage = 1;

    private int[] footerLayouts = new int[]{R.layout.rv_loading_more, R.layout.rv_no_more};

    private final int pageSize;
    private LoadMoreLoader loader;
    private boolean hasMore = true;
    /**
     * This guard stops repeated requests when the footer is rebound while a page is still loading.
     */
    private boolean loading = false;

    private BaseListAdapter wrappedAdapter;


    public LoadMoreAdapter(BaseListAdapter wrappedAdapter, @Nullable int[] footerLayouts, int pageSize, LoadMoreLoader loader) {
        super(wrappedAdapter.context);
        this.wrappedAdapter = wrappedAdapter;
        this.context = wrappedAdapter.context;
        if (footerLayouts != null)
            this.footerLayouts = footerLayouts;
        this.pageSize = pageSize;
        this.loader = loader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Because footer view types equal these layout ids, the wrapped adapter's view types must
        // not use the same values.
        if (viewType == R.layout.rv_loading_more) {
            View view = LayoutInflater.from(context).inflate(R.layout.rv_loading_more, parent, false);
            holder = new LoadingViewHolder(view);
        } else if (viewType == R.layout.rv_no_more) {
            View view = LayoutInflater.from(context).inflate(R.layout.rv_no_more, parent, false);
            holder = new NoMoreViewHolder(view);
        } else
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingViewHolder) {
            // Loading starts when the footer is bound, which is usually when it scrolls into view.
            loadMore(currentPage, pageSize);
        } else if (holder instanceof NoMoreViewHolder) {
            //nothing to bind
        } else
            wrappedAdapter.onBindViewHolder(holder, position);
    }

    private void loadMore(final int page, final int size) {
        if (loader != null && !loading) {
            loading = true;
            // The start position is taken before the request. For example, with 20 wrapped rows
            // and a size of 10, success announces rows 20 to 29 as inserted, whatever the loader
            // actually added.
            final int start = wrappedAdapter.getItemCount();
            loader.loadPage(page, size, new LoadMoreCallback() {
                @Override
                public void onSuccess() {
                    notifyItemRangeInserted(start, size);
                    currentPage++;
                    hasMore = true;
                    loading = false;
                }

                @Override
                public void onFailure() {
                    // A failure is treated as the end of the data: the last row's type becomes "no
                    // more", and the next bind of that row no longer triggers a load.
                    hasMore = false;
                    loading = false;
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The last row is always the footer. When the wrapped adapter is empty, position 0 is the
        // footer, and binding it loads page 1 right away.
        if (position == getItemCount() - 1) {
            type = hasMore ? R.layout.rv_loading_more : R.layout.rv_no_more;
        } else {
            type = wrappedAdapter.getItemViewType(position);
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + 1;
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class NoMoreViewHolder extends RecyclerView.ViewHolder {
        public NoMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface LoadMoreLoader {
        void loadPage(int page, int size, LoadMoreCallback callback);
    }

    public interface LoadMoreCallback {
        void onSuccess();

        void onFailure();
    }

}
