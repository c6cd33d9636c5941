package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter holding a list of items; subclasses create and bind their own holders
 * ({@code VH}).
 */
public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    /**
     * getData and getItems return this live list, so changes made through them notify nothing.
     */
    protected final List<T> dataList = new ArrayList<>();
    protected OnItemClickListener<T> onItemClickListener;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public List<T> getData() {
        return dataList;
    }

    public List<T> getItems() {
        return dataList;
    }

    /** Appends the items (a null list adds nothing) and shows the new rows. */
    public void addData(List<T> list) {
        // A null or empty list still redraws, so rows that setData cleared disappear.
        if (list == null || list.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        int start = dataList.size();
        dataList.addAll(list);
        // From empty, a full redraw; otherwise only the new range animates. For example, 10 items
        // plus 5 new ones gives notifyItemRangeInserted(10, 5).
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, list.size());
        }
    }

    public void setData(List<T> list) {
        setData(list, false);
    }

    /** Replaces the items, or appends to them when {@code append} is true. */
    public void setData(List<T> list, boolean append) {
        // Replacing clears first, and addData then redraws even when nothing is added.
        if (!append) {
            dataList.clear();
        }
        addData(list);
    }

    public void updateData(List<T> list, boolean append) {
        setData(list, append);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }
}
