/*
 * Holds the item list and context shared by list adapters built on Android's BaseAdapter, using
 * the position as the item id and making a LayoutInflater from the stored context.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {

    public Context context;
    private List<T> items = new LinkedList<>();

    public ListBaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored. When clear is false the current items are dropped first and replaced
     * by the new ones; when it is true the new ones are appended.
     */
    public void addItems(List<T> items,boolean clear) {
        if (items != null) {
            if (!clear){
                this.items.clear();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }
        
    }

    public void clear(){
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live list, so changes made through it show only after notifyDataSetChanged.
     */
    public List<T> getItems() {
        return items;
    }
}
