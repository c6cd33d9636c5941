/*
 * Adds one footer row to a RecyclerView list once the subclass's data count reaches a threshold,
 * and shows either a "loading more" or an "end" layout in that row. appendItems stores new batches
 * in the items list, updates hasMoreData and sends insert, remove or change notifications.
 * getItemCount and getItemViewType then decide whether a footer exists and which kind it is.
 * Subclasses supply getDataCount, the layout id for each row and the holders for ordinary rows, so
 * the footer position always equals getDataCount.
 */
package com.lormevio.accounting.adapter;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：带上拉加载更多的RecyclerView
 */
@Deprecated
public abstract class BaseLoadMoreAdapter<T> extends RecyclerView.Adapter {

    protected static final int TYPE_BASE = Integer.MAX_VALUE / 2;
    /**
     * The two footer view types; getItemViewType returns them only at position getDataCount, and
     * only once the threshold is reached.
     */
    private static final int TYPE_LOAD_MORE = 536870911;
    private static final int TYPE_END = 134217727;

    private int loadMoreLayoutRes;
    private int endLayoutRes;
    private boolean useCustomFoot = false;//是否使用外部的尾布局
    private boolean hasMoreData = true;
    private List<T> items = new ArrayList<>();
    /**
     * With the default of 15, a list of 14 rows has no footer and getItemCount is 14; a list of 15
     * rows has getItemCount 16.
     */
    private int threshold = 15;//启动上拉加载更多的阈值

    public void setFootLayouts(@LayoutRes int loadMoreLayout, @LayoutRes int endLayout, boolean useCustom) {
        loadMoreLayoutRes = loadMoreLayout;
        endLayoutRes = endLayout;
        this.useCustomFoot = useCustom;
    }

    private void setHasMore(boolean hasMore) {
        hasMoreData = hasMore;
    }

    public void appendItems(List<T> data) {
        if (data != null) {
            // Only an empty batch that arrives after data already exists marks the end; an empty
            // first batch falls through to the else branch and inserts nothing.
            if (data.isEmpty() && getDataCount() > 0) {
                //没有更多的数据了,只有在之前还有数据的时更新UI
                if (hasMoreData) {
                    setHasMore(false);
                    // Position items.size() is the footer slot when the subclass's getDataCount
                    // matches items.size(), so this rebinds the footer as the end layout.
                    notifyItemChanged(items.size());
                }
            } else {
                //还有数据，添加到原数据后面
                setHasMore(true);
                int start = items.size();
                // The old footer is removed and then re-counted inside the inserted range. For
                // example, with 15 rows, a threshold of 15 and 10 appended rows, position 15 is
                // removed and then 11 rows are inserted from position 15 (getItemCount 26 minus
                // 15).
                if (start > 0 && isThresholdReached()) {
                    notifyItemRemoved(start);
                }
                items.addAll(data);
                notifyItemRangeInserted(start, getItemCount() - start);
            }
        }
    }

    public List<T> getItems() {
        return items;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public int getItemViewType(int position) {
        //在没有到达阈值前，不上拉加载，使用原来的布局
        if (isThresholdReached()) {
            // At the footer position, hasMoreData picks the loading or end type; every other
            // position uses the subclass's layout id.
            return position == getDataCount() && hasMoreData ? TYPE_LOAD_MORE : position == getDataCount() && !hasMoreData
                    ? TYPE_END : getItemLayoutId(position);
        } else
            return getItemLayoutId(position);
    }

    @Override
    public int getItemCount() {
        // One extra row past the data holds the footer.
        return isThresholdReached() ? getDataCount() + 1 : getDataCount();
    }

    private boolean isThresholdReached() {
        return getDataCount() >= threshold;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_LOAD_MORE) {
            // The custom footer layouts are used only after setFootLayouts was called with
            // useCustom true; otherwise the built-in layouts are used.
            int layoutId = useCustomFoot ? loadMoreLayoutRes : R.layout.view_load_more_foot;
            // Footers are inflated with the application context rather than the parent's context.
            View view = LayoutInflater.from(JZApp.getAppContext()).inflate(layoutId, parent, false);
            holder = new LoadMoreFootViewHolder(view);
        } else if (viewType == TYPE_END) {
            int layoutId = useCustomFoot ? endLayoutRes : R.layout.view_end_foot;
            View view = LayoutInflater.from(JZApp.getAppContext()).inflate(layoutId, parent, false);
            holder = new EndFootViewHolder(view);
        } else {
            holder = createItemViewHolder(parent, viewType);
        }
        return holder;
    }

    /**
     * 返回正常的条目布局ID，注意不能和{@link #TYPE_LOAD_MORE}、{@link #TYPE_END}一致
     */
    public abstract int getItemLayoutId(int position);

    /**
     * viewType is the value returned by getItemLayoutId for that row.
     */
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * 返回Recycler内部数据的总个数(不包括上拉加载的Item)
     */
    public abstract int getDataCount();

    private class LoadMoreFootViewHolder extends RecyclerView.ViewHolder {
        LoadMoreFootViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class EndFootViewHolder extends RecyclerView.ViewHolder {
        EndFootViewHolder(View itemView) {
            super(itemView);
        }
    }
}
