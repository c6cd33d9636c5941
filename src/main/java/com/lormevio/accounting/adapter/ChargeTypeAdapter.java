package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.Blank;
import com.lormevio.accounting.event.MutableBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of bill types (categories) of one side (expense or income) on the add-record page.
 * A tap selects a type and posts it as a {@link MutableBillType}; a long tap switches to edit
 * mode (mode 1) and posts a {@link Blank} so the page follows.
 */
public class ChargeTypeAdapter extends RecyclerView.Adapter<ChargeTypeAdapter.TypeHolder> {

    private final RecyclerView recyclerView;
    private final List<UserBillType> data = new ArrayList<>();
    private int type;
    private int mode;
    /**
     * -1 means no selection. getSelected returns null for it, and for any index past the data.
     */
    private int selectedPosition = -1;
    private String previousColor;

    public ChargeTypeAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public List<UserBillType> getData() {
        return data;
    }

    /**
     * Replaces the types, or adds them after the ones shown when append is set.
     */
    public void setData(List<UserBillType> types, boolean append) {
        if (!append) {
            data.clear();
            // Only a replace clears the selection. Appending keeps it, since the shown positions
            // don't move.
            selectedPosition = -1;
        }
        if (types != null) {
            data.addAll(types);
        }
        notifyDataSetChanged();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public UserBillType getSelected() {
        return selectedPosition >= 0 && selectedPosition < data.size() ? data.get(selectedPosition) : null;
    }

    /**
     * The colour of the type selected before the current one (null when there was none).
     */
    public String getSelectedColor() {
        return previousColor;
    }

    public void setSelection(int position) {
        UserBillType old = getSelected();
        // This is read before selectedPosition changes, so getSelectedColor reports the type
        // selected before this one.
        previousColor = old == null ? null : old.getColor();
        selectedPosition = position;
        // The whole grid is rebound, since both the old and the new cell change colour.
        notifyDataSetChanged();
        // A negative position clears the selection without scrolling.
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Selects the type with the same bill id and posts it as a tap does; false when it is not in
     * the grid.
     */
    public boolean selectBillType(UserBillType billType) {
        for (int i = 0; i < data.size(); i++) {
            // Types are matched by bill id, not by object, so a copy loaded elsewhere is still
            // found. Every shown type needs a non-null bill id.
            if (data.get(i).getBillId().equals(billType.getBillId())) {
                setSelection(i);
                JZApp.getEBus().post(new MutableBillType(data.get(i)));
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the type with the same bill id by this one (a type edited elsewhere).
     */
    public void updateItem(UserBillType billType) {
        if (billType == null) {
            return;
        }
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getBillId().equals(billType.getBillId())) {
                // The position is kept, so the selection, which is held by position, stays on this
                // type.
                data.set(i, billType);
                notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_charge_type_item, parent, false);
        return new TypeHolder(view);
    }

    @Override
    public void onBindViewHolder(final TypeHolder holder, int position) {
        UserBillType billType = data.get(position);
        boolean selected = position == selectedPosition;
        holder.name.setText(billType.getName());
        // Unselected icons are all drawn grey; only the selected one gets its own colour.
        holder.icon.setImageName(billType.getIcon(), selected ? billType.getColor() : "#FFAAAAAA");
        holder.itemView.setSelected(selected);
        // In edit mode every cell is dimmed to 60%.
        holder.itemView.setAlpha(mode == 1 ? 0.6f : 1f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // Taps do nothing in edit mode or while the holder has no position.
                if (mode == 1 || pos == RecyclerView.NO_POSITION) {
                    return;
                }
                setSelection(pos);
                JZApp.getEBus().post(new MutableBillType(data.get(pos)));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mode == 1) {
                    // Returning false leaves the long press unhandled while already in edit mode.
                    return false;
                }
                setMode(1);
                JZApp.getEBus().post(new Blank());
                return true;
            }
        });
    }

    static class TypeHolder extends RecyclerView.ViewHolder {
        final JZImageView icon;
        final TextView name;

        TypeHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
        }
    }
}
