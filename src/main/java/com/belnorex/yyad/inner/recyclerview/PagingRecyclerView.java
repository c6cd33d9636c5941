package com.belnorex.yyad.inner.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list that asks for the next page when it is scrolled to its end while its adapter has more
 * pages, once each time the end is reached.
 */
public class PagingRecyclerView extends RecyclerView {
    private OnLoadMoreListener loadMoreListener;
    private int requestedPage;

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    public PagingRecyclerView(Context context) {
        super(context);
    }

    public PagingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PagingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (canScrollVertically(1)) {
            // Away from the end: the next time it is reached, a page that failed or was loaded
            // again from page one is asked for again.
            requestedPage = 0;
        }
        if (loadMoreListener == null || !(getAdapter() instanceof BaseRecyclerAdapter) || canScrollVertically(1)) {
            return;
        }
        BaseRecyclerAdapter<?> adapter = (BaseRecyclerAdapter<?>) getAdapter();
        if (adapter.hasMorePages()) {
            int next = adapter.getPageInfo().getPageNow() + 1;
            if (next != requestedPage) {
                requestedPage = next;
                loadMoreListener.onLoadMore(next);
            }
        }
    }
}
