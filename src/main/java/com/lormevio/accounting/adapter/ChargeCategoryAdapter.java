/*
 * Lists bill types as plain text rows and keeps one of them as the selected type, which is drawn
 * in blue. Mode 0 is choosing: a tap stores the row's type as selected and then calls the confirm
 * listener, which can read it through getSelectedBillType. Mode 1 adds a row after the types that
 * starts the new-category screen for a result. Types are matched by bill id throughout, not by
 * object identity.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.ChargeCategoryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories to choose from, one row each. In mode 0 a tap chooses the category and confirms
 * it; mode 1 (editing) adds a last row that opens the new-category screen.
 */
public class ChargeCategoryAdapter extends RecyclerView.Adapter<ChargeCategoryAdapter.Holder> {

    /**
     * Called only after a tap in mode 0 has already stored the selection.
     */
    public interface CategoryConfirmListener {
        void onConfirm();
    }

    private final String from;
    private final RecyclerView recyclerView;
    private final Context context;
    private final int type;
    private final CategoryConfirmListener listener;
    private final List<UserBillType> billTypes = new ArrayList<>();
    private UserBillType selected;
    /**
     * 0 lets taps choose and 1 adds the extra row; any other value ignores taps on types and adds
     * no row.
     */
    private int mode;

    public ChargeCategoryAdapter(String from, RecyclerView recyclerView, Context context, int type, CategoryConfirmListener listener) {
        this.from = from;
        this.recyclerView = recyclerView;
        this.context = context;
        this.type = type;
        this.listener = listener;
    }

    /**
     * With append false the list is replaced; with true the types go after those already shown.
     * The selection is kept either way, because rows are matched to it by id at bind time.
     */
    public void setData(List<UserBillType> data, boolean append) {
        if (!append) {
            billTypes.clear();
        }
        if (data != null) {
            billTypes.addAll(data);
        }
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /** Changes the mode and scrolls to the given row (-1 for none). */
    public void switchMode(int mode, int position) {
        setMode(mode);
        // The range check uses the count after the mode change, so in mode 1 the extra row's
        // position also counts as valid.
        if (position >= 0 && position < getItemCount()) {
            recyclerView.scrollToPosition(position);
        }
    }

    public UserBillType getSelectedBillType() {
        return selected;
    }

    /** Selects the listed category with the same id, or the given one when it is not listed. */
    public void setSelectedBillType(UserBillType billType) {
        // When a listed type has the same id, the listed object takes the place of the given one,
        // so the selection is the instance the list holds; otherwise the given type is kept even
        // though no row shows it.
        selected = billType;
        for (UserBillType item : billTypes) {
            if (billType != null && item.getBillId().equals(billType.getBillId())) {
                selected = item;
            }
        }
        notifyDataSetChanged();
    }

    /** Puts a new or changed category into the list. */
    public void updateBillType(UserBillType billType) {
        if (billType == null) {
            return;
        }
        // A type whose id is already listed replaces the old entry in place. A new id is appended
        // after the last type, which in mode 1 still puts it before the extra row.
        for (int i = 0; i < billTypes.size(); i++) {
            if (billTypes.get(i).getBillId().equals(billType.getBillId())) {
                billTypes.set(i, billType);
                notifyDataSetChanged();
                return;
            }
        }
        billTypes.add(billType);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // In mode 1 there is one row more than types: with 5 types, rows 0 to 4 are types and row
        // 5 is the extra row.
        return billTypes.size() + (mode == 1 ? 1 : 0);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padding = (int) (15 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // Reached only in mode 1, the only mode in which a position can equal the list size.
        if (position == billTypes.size()) {
            holder.name.setText("+ 添加类别");
            holder.name.setTextColor(Color.rgb(0x3F, 0x9C, 0xF2));
            // The cast needs the context to be an Activity, since the result comes back to it
            // under ChargeCategoryActivity.REQUEST_CODE.
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).startActivityForResult(AddUserBillTypeActivity.getStartIntent(context, type),
                            ChargeCategoryActivity.REQUEST_CODE);
                }
            });
            return;
        }
        UserBillType item = billTypes.get(position);
        // Compared by bill id, so a selection that holds a different object with the same id still
        // highlights the row.
        boolean isSelected = selected != null && item.getBillId().equals(selected.getBillId());
        holder.name.setText(item.getName());
        holder.name.setTextColor(isSelected ? Color.rgb(0x3F, 0x9C, 0xF2) : Color.DKGRAY);
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // Taps on types do nothing outside mode 0, and a position at or past the list size
                // is not a type.
                if (mode != 0 || pos == RecyclerView.NO_POSITION || pos >= billTypes.size()) {
                    return;
                }
                selected = billTypes.get(pos);
                listener.onConfirm();
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView;
        }
    }
}
