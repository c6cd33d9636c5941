package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.data.PageData;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, with optional header and footer rows, an item click
 * listener and the paging state that {@link com.lormevio.accounting.ui.recyclerview.PagingRecyclerView}
 * reads.
 *
 * <p>Subclasses give the row layout for a view type and bind one item. The adapters were written
 * against several names for these two methods; each name is joined to the next, so a subclass
 * overrides whichever one it uses: layout {@code getLayoutId -> getItemLayout -> getItemLayoutId},
 * binding {@code bindData -> bindItem -> convert -> bindView -> onBindView -> onBindItem}, and
 * partial binding with payloads {@code bindItemWithPayloads -> bindItem -> onBindPayloads}, which
 * falls back to a full bind.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Load states of the footer row. NO_MORE stops hasMorePages whatever the page count says.
     */
    public static final int LOAD_STATE_FAILED = -1;
    public static final int LOAD_STATE_NO_MORE = 0;
    public static final int LOAD_STATE_IDLE = 1;
    public static final int LOAD_STATE_LOADING = 2;

    /**
     * Header i has type MIN_VALUE + i and footer j has MIN_VALUE / 2 + j. Types from
     * getDataViewType must stay clear of both ranges; non-negative types always do.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE / 2;

    protected Context context;
    protected final List<T> data = new ArrayList<>();
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;
    private OnDataEmptyListener onDataEmptyListener;

    /** Next page to request, its size and the page count; no pages until {@link #setPageData}. */
    private PageData<T> pageInfo = new PageData<>(1, 20, 0);
    private int loadState = LOAD_STATE_IDLE;
    private String loadMessage;
    /** The last row that tells the load state, once {@link #setup} added it. */
    private TextView loadStateView;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list starts empty. The items are copied in, so later changes to the passed list are
     * not seen.
     */
    public BaseRecyclerAdapter(List<T> list, Context context) {
        this.context = context;
        if (list != null) {
            data.addAll(list);
        }
    }

    // ---- layout and binding (see the class comment) ----

    public int getLayoutId(int viewType) {
        return getItemLayout(viewType);
    }

    public int getItemLayout(int viewType) {
        return getItemLayoutId(viewType);
    }

    public int getItemLayoutId(int viewType) {
        // Reached only when onCreateViewHolder inflates a data row and no layout method was
        // overridden.
        throw new IllegalStateException(getClass().getName() + " gives no item layout");
    }

    public void bindData(BaseViewHolder holder, T item, int position) {
        bindItem(holder, item, position);
    }

    public void bindItem(BaseViewHolder holder, T item, int position) {
        convert(holder, item, position);
    }

    public void convert(BaseViewHolder holder, T item, int position) {
        bindView(holder, item, position);
    }

    public void bindView(BaseViewHolder holder, T item, int position) {
        onBindView(holder, item, position);
    }

    public void onBindView(BaseViewHolder holder, T item, int position) {
        onBindItem(holder, item, position);
    }

    /**
     * End of the binding chain. A subclass that overrides none of these methods leaves its rows
     * unbound.
     */
    public void onBindItem(BaseViewHolder holder, T item, int position) {
    }

    public void bindItemWithPayloads(BaseViewHolder holder, T item, int position, List<Object> payloads) {
        bindItem(holder, item, position, payloads);
    }

    public void bindItem(BaseViewHolder holder, T item, int position, List<Object> payloads) {
        onBindPayloads(holder, item, position, payloads);
    }

    public void onBindPayloads(BaseViewHolder holder, T item, int position, List<Object> payloads) {
        // Payloads are ignored here and a full bind runs, unless a subclass overrides one of the
        // payload methods.
        bindData(holder, item, position);
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        // Headers come first, then the data, then the footers. For example, 1 header, 10 items and
        // the load-state row give 12.
        return getHeaderCount() + data.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            // The header's index is part of its type, so onCreateViewHolder can find the view
            // again. For example, the second header is MIN_VALUE + 1.
            return TYPE_HEADER + position;
        }
        int dataPosition = position - headerCount;
        if (dataPosition >= data.size()) {
            // With 1 header and 10 items, position 11 has dataPosition 10 and is footer 0.
            return TYPE_FOOTER + dataPosition - data.size();
        }
        return getDataViewType(dataPosition);
    }

    /** View type of the item at a data position; one type unless overridden. */
    protected int getDataViewType(int dataPosition) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type is decoded back to a view only while it is within the current header or footer
        // count.
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + headers.size()) {
            return new BaseViewHolder(detach(headers.get(viewType - TYPE_HEADER)));
        }
        if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + footers.size()) {
            return new BaseViewHolder(detach(footers.get(viewType - TYPE_FOOTER)));
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new BaseViewHolder(view);
    }

    /**
     * Header and footer views are single instances, and a View can have only one parent. A
     * recreated holder reuses the view, so it is first removed from its old parent.
     */
    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // a header inflated without a parent spans the list's width
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows are not bound; their views are complete when created.
        int dataPosition = position - getHeaderCount();
        if (dataPosition >= 0 && dataPosition < data.size()) {
            bindViewHolder((BaseViewHolder) holder, dataPosition);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        int dataPosition = position - getHeaderCount();
        // An empty payload list means a full bind. Header and footer positions go the same way and
        // are skipped there.
        if (payloads.isEmpty() || dataPosition < 0 || dataPosition >= data.size()) {
            onBindViewHolder(holder, position);
        } else {
            bindItemWithPayloads((BaseViewHolder) holder, data.get(dataPosition), dataPosition, payloads);
        }
    }

    /**
     * Binds the item at a data position (header rows excluded); positions outside the data are
     * left unbound. A click on the row reports the item under it at the time of the click.
     */
    public void bindViewHolder(final BaseViewHolder holder, int dataPosition) {
        if (dataPosition < 0 || dataPosition >= data.size()) {
            return;
        }
        // The handler is set only when a listener exists at bind time. setOnItemClickListener
        // redraws every row so bound rows pick it up.
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because rows shift on inserts and
                    // removals without being rebound. A row being removed (NO_POSITION, -1) gives
                    // a negative value and is ignored.
                    int current = holder.getAdapterPosition() - getHeaderCount();
                    if (onItemClickListener != null && current >= 0 && current < data.size()) {
                        onItemClickListener.onItemClick(data.get(current), current);
                    }
                }
            });
        }
        bindData(holder, data.get(dataPosition), dataPosition);
    }

    // ---- data ----

    public List<T> getData() {
        return data;
    }

    public List<T> getItems() {
        return data;
    }

    public void setData(List<T> list) {
        setData(list, false);
    }

    /** Replaces the items, or appends to them when {@code append} is true. */
    public void setData(List<T> list, boolean append) {
        // A null list with append false leaves the adapter empty.
        if (!append) {
            data.clear();
        }
        if (list != null) {
            data.addAll(list);
        }
        // Always a full redraw; then the footer text and the data listener are updated.
        notifyDataSetChanged();
        dataChanged();
    }

    public void updateData(List<T> list, boolean append) {
        setData(list, append);
    }

    public void appendItems(List<T> list, boolean append) {
        setData(list, append);
    }

    public void bindItems(List<T> list) {
        setData(list, false);
    }

    public void addData(List<T> list) {
        setData(list, true);
    }

    public void addData(List<T> list, boolean append) {
        setData(list, append);
    }

    public void addData(int index, T item) {
        data.add(index, item);
        // The index counts data items only, and is shifted past the headers for the adapter.
        // List.add throws for an index beyond the size.
        notifyItemInserted(getHeaderCount() + index);
        dataChanged();
    }

    public void removeItem(T item) {
        removeItem(item, false);
    }

    /** Removes the item; {@code refreshAll} redraws every row instead of animating the one. */
    public void removeItem(T item, boolean refreshAll) {
        // indexOf compares with equals, so only the first equal item is removed.
        int index = data.indexOf(item);
        if (index < 0) {
            return;
        }
        data.remove(index);
        if (refreshAll) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(getHeaderCount() + index);
        }
        dataChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
        dataChanged();
    }

    /**
     * Drops the items ahead of a refresh that fills them again: the data listener hears of the
     * items that follow, not of the gap (a refreshing list would otherwise take itself for empty).
     */
    public void clearData() {
        data.clear();
        // The load-state text is also not refreshed here; it changes with the next data change.
        notifyDataSetChanged();
    }

    private void dataChanged() {
        // The footer text depends on whether data is empty, so it is refreshed on every change.
        showLoadState();
        if (onDataEmptyListener != null) {
            onDataEmptyListener.onDataChanged(data);
        }
    }

    // ---- headers and footers ----

    public void addHeaderView(View header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void addFooterView(View footer) {
        // A footer already present is not added a second time.
        if (!footers.contains(footer)) {
            footers.add(footer);
            notifyDataSetChanged();
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }

    // ---- listeners ----

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
        // Full redraw so rows already bound get the click handler.
        notifyDataSetChanged();
    }

    public void setOnDataEmptyListener(OnDataEmptyListener listener) {
        onDataEmptyListener = listener;
    }

    // ---- paging ----

    /** Paging state as the list reported it: the next page to request, page size, page count. */
    public void setPageData(PageData<?> page) {
        // A null page changes nothing. Otherwise the state goes back to IDLE, so an earlier
        // NO_MORE or FAILED no longer stops paging.
        if (page != null) {
            pageInfo = new PageData<>(page.getPageIndex(), page.getPageSize(), page.getTotalPage());
            loadState = LOAD_STATE_IDLE;
            showLoadState();
        }
    }

    /** Adds a last row under the items that tells the load state: loading, failed, or no more pages. */
    public void setup() {
        // Only the first call adds the row; later calls just refresh its text.
        if (loadStateView == null) {
            loadStateView = new TextView(context);
            loadStateView.setGravity(Gravity.CENTER);
            // 12dp in pixels; at a density of 3 this is 36 px.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            loadStateView.setPadding(0, padding, 0, padding);
            loadStateView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addFooterView(loadStateView);
        }
        showLoadState();
    }

    private void showLoadState() {
        // Before setup there is no row; the state is kept and shown once the row is added.
        if (loadStateView == null) {
            return;
        }
        if (loadState == LOAD_STATE_LOADING) {
            loadStateView.setText("加载中…");
        } else if (loadState == LOAD_STATE_FAILED) {
            loadStateView.setText(loadMessage);
        } else {
            // Blank while more pages remain or when there are no items, so the end marker appears
            // only under a list whose paging is done.
            loadStateView.setText(hasMorePages() || data.isEmpty() ? "" : "没有更多了");
        }
    }

    public PageData<T> getPageInfo() {
        return pageInfo;
    }

    /** True while the next page is within the page count and nothing stops loading. */
    public boolean hasMorePages() {
        // pageIndex is the next page to ask for. For example, next page 3 of 3 gives true; after
        // it loads, next page 4 gives false.
        return loadState != LOAD_STATE_NO_MORE && pageInfo.getPageIndex() <= pageInfo.getTotalPage();
    }

    public void setLoadState(int state, String message) {
        loadState = state;
        // The message is shown only in the FAILED state.
        loadMessage = message;
        showLoadState();
    }

    public void setLoadMoreState(int state) {
        // Also clears any earlier failure message.
        setLoadState(state, null);
    }

    public int getLoadState() {
        return loadState;
    }

    public String getLoadMessage() {
        return loadMessage;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    /** Told after every change of the items, with the items as they now are. */
    public interface OnDataEmptyListener {
        default void onDataEmpty(List list) {
        }

        /**
         * Both methods are defaults, so a listener can override either one. onDataEmpty hears
         * every change, not only empty ones, and must check the list itself.
         */
        default void onDataChanged(List list) {
            onDataEmpty(list);
        }
    }
}
