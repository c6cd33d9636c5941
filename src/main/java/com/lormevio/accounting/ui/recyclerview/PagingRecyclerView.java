package com.lormevio.accounting.ui.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.lormevio.accounting.adapter.BaseRecyclerAdapter;

/**
 * RecyclerView that asks for the next page when the last row scrolls into view. The page comes
 * from the adapter's paging state ({@link BaseRecyclerAdapter#setPageData}); a page is asked for
 * once while its load is on, again once the adapter reports the load failed or new paging state.
 */
public class PagingRecyclerView extends RecyclerView {

    private OnLoadMoreListener onLoadMoreListener;
    private boolean autoLoadMore = true;
    private int requestedPage;

    public PagingRecyclerView(Context context) {
        this(context, null);
    }

    public PagingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (autoLoadMore && lastRowVisible()) {
                    loadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    private boolean lastRowVisible() {
        Adapter adapter = getAdapter();
        if (!(getLayoutManager() instanceof LinearLayoutManager) || adapter == null || adapter.getItemCount() == 0) {
            return false;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        return last >= adapter.getItemCount() - 1;
    }

    /** Asks the listener for the adapter's next page if there is one not yet asked for. */
    public void loadMore() {
        if (onLoadMoreListener == null || !(getAdapter() instanceof BaseRecyclerAdapter)) {
            return;
        }
        BaseRecyclerAdapter<?> adapter = (BaseRecyclerAdapter<?>) getAdapter();
        if (adapter.getLoadState() != BaseRecyclerAdapter.LOAD_STATE_LOADING) {
            requestedPage = 0;
        }
        int page = adapter.getPageInfo().getPageIndex();
        if (!adapter.hasMorePages() || page == requestedPage) {
            return;
        }
        requestedPage = page;
        adapter.setLoadState(BaseRecyclerAdapter.LOAD_STATE_LOADING, null);
        onLoadMoreListener.onLoadMore(page);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }
}
