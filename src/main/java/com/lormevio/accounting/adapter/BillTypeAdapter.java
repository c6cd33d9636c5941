/*
 * Lists the user's bill types followed by a trailing "add" cell, and tracks which types are
 * selected. The selection goes in and out as a comma-separated id string or the "all" tag. It is
 * held twice: as bill ids, used for the string and the all-selected check, and as adapter
 * positions, used only to draw each row's select icon. Each toggle updates both. Tapping a type
 * toggles it and posts a BooleanHolder on the app event bus that says whether every type is now
 * selected. Tapping the add cell starts AddUserBillTypeActivity for a result, and addBillType
 * appends the new type already selected.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BooleanHolder;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BillTypeAdapter extends RecyclerView.Adapter {

    /**
     * View types. TYPE_ADD is used only for the last position, which holds the add cell.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ADD = 1;
    /**
     * Means every type is selected, both when parsed in setSelectedBillIds and when produced by
     * getSelectedBillIds.
     */
    private static final String ALL_TAG = "all";
    private List<UserBillType> billTypes = new ArrayList<>();
    /**
     * Keeps ids in the order they were selected or matched, and getSelectedBillIds joins them in
     * that order.
     */
    private List<String> selectedBillIds = new LinkedList<>();
    private Set<Integer> selectedPositions = new HashSet<>();
    private Context context;


    public BillTypeAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty list is ignored and the old types stay shown. The selection sets are not
     * touched, so stored positions are read against the new list.
     */
    public void setBillTypes(List<UserBillType> billTypes) {
        if (billTypes != null && billTypes.size() != 0) {
            if (this.billTypes.size() > 0) {
                this.billTypes.clear();
            }
            this.billTypes.addAll(billTypes);
            this.notifyDataSetChanged();
        }
    }

    public void addBillType(UserBillType userBillType) {
        if (userBillType != null) {
            billTypes.add(userBillType);
            // indexOf returns the first equal entry, which is the new last slot unless an equal
            // type is already in the list.
            selectedPositions.add(billTypes.indexOf(userBillType));
            selectedBillIds.add(userBillType.getBillId());
            // The new type takes the old add-cell slot, and the add cell moves down one.
            notifyItemInserted(billTypes.size() - 1);
        }
    }

    /**
     * There are three cases. An empty or null string selects no ids and puts -1 in positions,
     * which matches no row. "all" selects every type. Any other string is split on commas, e.g.
     * "a,c" against types [a,b,c] selects positions 0 and 2 and ids a and c. Matching walks the
     * current type list, so this must run after setBillTypes.
     */
    public void setSelectedBillIds(String billIds) {
        if (selectedPositions.size() > 0) {
            selectedPositions.clear();
        }
        if (selectedBillIds.size() > 0) {
            selectedBillIds.clear();
        }
        if (TextUtils.isEmpty(billIds)) {
            selectedPositions.add(-1);
        } else if (billIds.equals(ALL_TAG)) {
            for (int i = 0; i < billTypes.size(); i++) {
                selectedPositions.add(i);
                selectedBillIds.add(billTypes.get(i).getBillId());
            }
        } else {
            String[] split = billIds.split(",");
            for (int i = 0; i < billTypes.size(); i++) {
                for (int j = 0; j < split.length; j++) {
                    if (billTypes.get(i).getBillId().equals(split[j])) {
                        selectedPositions.add(i);
                        selectedBillIds.add(billTypes.get(i).getBillId());
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns "all" when the selected count equals the type count, null when nothing is selected,
     * and otherwise the ids joined with commas and no trailing comma, e.g. [a,c] gives "a,c". With
     * no types and no selection the counts are both zero, so "all" is returned.
     */
    public String getSelectedBillIds() {
        String selectedBillId = "";
        if (selectedBillIds.size() == billTypes.size()) {
            selectedBillId = ALL_TAG;
        } else {
            if (selectedBillIds.size() == 0) {
                return null;
            }
            for (int i = 0; i < selectedBillIds.size(); i++) {
                if (i < selectedBillIds.size() - 1) {
                    selectedBillId += selectedBillIds.get(i) + ",";
                } else {
                    selectedBillId += selectedBillIds.get(i);
                }
            }
        }
        return selectedBillId;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((BillTypeHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? TYPE_ADD : TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // The add cell appears only when there is at least one type. An adapter with no types
        // shows no rows at all.
        return billTypes.size() == 0 ? 0 : billTypes.size() + 1;
    }

    public BillTypeHolder createItemHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_bill_type_item, parent, false);
        final BillTypeHolder holder = new BillTypeHolder(view);
        ImageView selectIcon = holder.selectIcon;
        // The add cell has no select mark. A holder keeps the view type it was created with,
        // because RecyclerView reuses holders only within one view type.
        selectIcon.setVisibility(viewType == TYPE_ADD ? View.GONE : View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewType captured at creation decides the branch, which holds for the same
                // reason.
                if (viewType == TYPE_ADD) {
                    // The context must be an Activity. Request code 1 comes back to that
                    // activity's onActivityResult.
                    Activity fromActivity = (Activity) context;
                    Intent intent = AddUserBillTypeActivity.getStartIntent(context, 1);
                    fromActivity.startActivityForResult(intent, 1);
                } else {
                    // Reads the position at click time because the row may have moved since the
                    // holder was created.
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position <= billTypes.size()) {
                        UserBillType billType = billTypes.get(position);
                        String billId = billType.getBillId();
                        if (selectedBillIds.contains(billId)) {
                            selectedBillIds.remove(billId);
                            // Set has only remove(Object), so the int is boxed and removes that
                            // position value rather than acting as an index.
                            selectedPositions.remove(position);
                        } else {
                            selectedBillIds.add(billId);
                            selectedPositions.add(position);
                        }
                        notifyItemChanged(position);
                        // Fires after every toggle, so listeners always learn the current
                        // all-selected state.
                        if (selectedBillIds.size() == billTypes.size()) {
                            JZApp.getEBus().post(new BooleanHolder(true));
                        } else {
                            JZApp.getEBus().post(new BooleanHolder(false));
                        }
                    }
                }
            }
        });
        return holder;
    }

    public void bindItemHolder(BillTypeHolder holder, int position) {
        // Uses the holder's adapter position rather than the position argument for both the
        // add-cell test and the list lookup.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == getItemCount() - 1) {
            // Only the icon is set for the add cell. Its name is not set, and its select mark was
            // hidden when the holder was created.
            holder.icon.setImageResource(R.drawable.ic_add);
            holder.icon.setImageColor(AppUtils.getColorRes(context,R.color.skin_color_text_second));
        } else {
            UserBillType billType = billTypes.get(adapterPosition);
            holder.icon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(billType.getIcon())
                    .color(billType.getColor()));
            holder.name.setText(billType.getName());
            // The select mark is read from the position set, not from the id list.
            holder.selectIcon.setImageResource(selectedPositions.contains(adapterPosition)
                    ? R.drawable.ic_book_edit_sel
                    : R.drawable.ic_book_edit_nol);
        }
    }

    class BillTypeHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView name;
        ImageView selectIcon;

        public BillTypeHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            selectIcon = itemView.findViewById(R.id.select_ok);
        }
    }
}
