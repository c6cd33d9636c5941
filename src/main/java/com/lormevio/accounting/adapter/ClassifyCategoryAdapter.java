/*
 * Shows ItemKeys as centred text rows in one of two grids, told apart by the classified flag,
 * which only sets the text colour when a row view is created. A tap passes the row's item to the
 * listener while the grid is selectable and calls onEmptyClick otherwise. setItems replaces the
 * items and the selectable flag together; setSelectable changes only the flag.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.data.ItemKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of categories (by name) that are moved between a parent category and the unclassified
 * pool: a tap hands the item to the listener, or, while nothing can take it, reports an empty
 * click instead.
 */
public class ClassifyCategoryAdapter extends RecyclerView.Adapter<ClassifyCategoryAdapter.Holder> {

    public interface OnItemActionListener {
        void onItemSelected(ItemKey itemKey);

        /**
         * Gets no item, as the tap selected nothing.
         */
        void onEmptyClick();
    }

    private final Context context;
    private final OnItemActionListener listener;
    /** The grid of a parent category's own items (drawn highlighted), not the unclassified pool. */
    private final boolean classified;
    private final List<ItemKey> items = new ArrayList<>();
    /**
     * Read at the moment of each tap, so a change applies to the next tap without rebinding rows.
     */
    private boolean selectable = true;

    public ClassifyCategoryAdapter(Context context, OnItemActionListener listener, boolean classified) {
        this.context = context;
        this.listener = listener;
        this.classified = classified;
    }

    /** A null list empties the grid. */
    public void setItems(List<ItemKey> items, boolean selectable) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.selectable = selectable;
        notifyDataSetChanged();
    }

    /**
     * No redraw is needed, because the flag changes no row's look, only what the next tap does.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        // Setting the colour once per created view is enough, because classified is final and
        // every row of this adapter shares it.
        view.setTextColor(classified ? Color.rgb(0x3F, 0x9C, 0xF2) : Color.DKGRAY);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.name.setText(items.get(position).getName());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Both branches need a valid position, so a tap on a row with no place in the list
                // reaches neither.
                if (selectable) {
                    listener.onItemSelected(items.get(pos));
                } else {
                    listener.onEmptyClick();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView;
        }
    }
}
