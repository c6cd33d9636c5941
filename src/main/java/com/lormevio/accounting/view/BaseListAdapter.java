package com.lormevio.accounting.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** A ListView adapter over a list of items; subclasses build the rows in getView. */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The adapter owns this list. getData hands out the live list, so changes made through it need
     * notifyDataSetChanged.
     */
    private final List<T> data = new ArrayList<>();

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getData() {
        return data;
    }

    /** Replaces the rows, or adds them after the present ones when append is true. */
    public void setData(List<T> list, boolean append) {
        // With append false and a null list, all rows are cleared.
        if (!append) {
            data.clear();
        }
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow items when rows change.
        return position;
    }
}
