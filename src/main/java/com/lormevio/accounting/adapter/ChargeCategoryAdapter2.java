/*
 * Shows bill types as centred text rows and, in edit mode, keeps a set of selected bill ids that
 * taps toggle. The selection is stored by id, not by position, so it survives updateData for every
 * id still present. It is cleared on leaving edit mode or by clearSelection. Callers act on the
 * chosen types by reading the list and the id set straight from their getters.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.db.ParentCategory;
import com.lormevio.accounting.db.UserBillType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The categories under one parent category (or the uncategorized ones), by name. In edit mode a
 * tap selects or unselects a category for the batch move and delete.
 */
public class ChargeCategoryAdapter2 extends RecyclerView.Adapter<ChargeCategoryAdapter2.Holder> {
    private final Context context;
    private final int bookType;
    private final List<UserBillType> items = new ArrayList<>();
    /**
     * Ids of the selected types; a row whose id is in here is drawn blue and put in the selected
     * state.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private ParentCategory parentCategory;
    private boolean uncategorized;
    private boolean editMode;

    public ChargeCategoryAdapter2(Context context, int bookType) {
        this.context = context;
        this.bookType = bookType;
    }

    public void updateData(List<UserBillType> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // Selections of categories that are gone no longer count.
        Set<String> ids = new HashSet<>();
        for (UserBillType item : items) {
            ids.add(item.getBillId());
        }
        // With {a, b} selected and new data holding b and c, the set becomes {b}.
        selectedIds.retainAll(ids);
        notifyDataSetChanged();
    }

    public void setParentCategory(ParentCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public void setUncategorized(boolean uncategorized) {
        this.uncategorized = uncategorized;
    }

    /** Leaving edit mode drops the selection. */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller change the rows,
     * though nothing is redrawn until a notify call.
     */
    public List<UserBillType> getEditableItems() {
        return items;
    }

    /**
     * The live set: ids the caller removes here leave the selection at once, but rows are only
     * redrawn on the next notify call.
     */
    public Set<String> getSelectedIds() {
        return selectedIds;
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        UserBillType item = items.get(position);
        boolean selected = selectedIds.contains(item.getBillId());
        holder.name.setText(item.getName());
        holder.name.setSelected(selected);
        holder.name.setTextColor(selected ? Color.rgb(0x3F, 0x9C, 0xF2) : Color.DKGRAY);
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // Outside edit mode taps are ignored, so the selection cannot change.
                if (!editMode || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                String billId = items.get(pos).getBillId();
                // remove returns false when the id was absent, so this one step unselects a
                // selected type and otherwise selects it. Only this row is redrawn.
                if (!selectedIds.remove(billId)) {
                    selectedIds.add(billId);
                }
                notifyItemChanged(pos);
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
