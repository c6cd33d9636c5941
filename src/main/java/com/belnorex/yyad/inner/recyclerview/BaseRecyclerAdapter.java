/*
 * Lays out adapter positions as an optional header at 0, then the items, then a progress footer
 * while more pages remain. Subclasses give the item layout id and bind each item in convert;
 * setData fills the list, while setPageInfo and enableLoadMore decide whether the footer shows,
 * which PagingRecyclerView also reads through hasMorePages.
 */
package com.belnorex.yyad.inner.recyclerview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belnorex.yyad.inner.RecyclerViewHolder;
import com.belnorex.yyad.model.PageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged list adapter: an optional header, the items, and, when load-more is on and more pages
 * remain, a progress footer.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    /**
     * Negative, so they never clash with 0, the type this class gives every item row.
     */
    private static final int TYPE_HEADER = -1;
    private static final int TYPE_FOOTER = -2;

    protected Context context;
    private final List<T> items = new ArrayList<>();
    private View headerView;
    private boolean loadMore;
    private PageInfo pageInfo;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemLayoutId(int viewType);

    public abstract void convert(RecyclerViewHolder holder, T item, int position);

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    /**
     * Without this call hasMorePages stays false, so no footer shows and PagingRecyclerView never
     * asks for a page.
     */
    public void enableLoadMore() {
        loadMore = true;
    }

    public void setPageInfo(PageInfo pageInfo) {
        // Does not notify; the footer appears or goes only at the next notify, so set the page
        // info before calling setData.
        this.pageInfo = pageInfo;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /** True while later pages remain to be loaded. */
    public boolean hasMorePages() {
        // pageNow 2 with totalPage 3 gives true; 3 of 3 gives false.
        return loadMore && pageInfo != null && pageInfo.getPageNow() < pageInfo.getTotalPage();
    }

    public void setData(List<T> data, boolean append) {
        if (!append) {
            // A non-append call with null data leaves the list empty.
            items.clear();
        }
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // A header, 5 items and more pages give 7 positions.
        return headerCount() + items.size() + (hasMorePages() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return TYPE_HEADER;
        }
        if (position >= headerCount() + items.size()) {
            return TYPE_FOOTER;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new RecyclerViewHolder(headerView);
        }
        if (viewType == TYPE_FOOTER) {
            return new RecyclerViewHolder(new ProgressBar(context));
        }
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(getItemLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // convert receives the item index, not the adapter position: with a header, position 1
            // binds index 0.
            int index = position - headerCount();
            convert(holder, items.get(index), index);
        }
    }
}
