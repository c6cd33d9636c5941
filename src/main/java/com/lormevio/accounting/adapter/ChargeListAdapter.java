/*
 * Shows charges grouped by day, each group led by a header row with the date and a net total, and
 * optionally lets the user tick charges by id. setItems flattens the charges into items, with
 * DayTotal headers followed by their charges, and getItemViewType tells the two apart by class (0
 * header, 1 charge). When the adapter is selectable, a click on a charge toggles its id in
 * checkedIds, rebinds that row and runs changeListener. clearChecked and setItems run it too, so
 * the listener can reread getCheckedIds after each change.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChargeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Fixed at construction: when false, no click listener is attached and the check icons stay
     * hidden.
     */
    private final boolean selectable;
    private Runnable changeListener;
    // day headers (DayTotal) interleaved with the charges of that day
    private List<Object> items = new ArrayList<>(0);
    /**
     * Ids of ticked charges; setItems replaces this with a new set each time.
     */
    private Set<String> checkedIds = new HashSet<>();

    /**
     * Month-day plus the short weekday in the default locale; used only for header text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd EE", Locale.getDefault());

    public ChargeListAdapter(Context context, boolean selectable, Runnable changeListener) {
        this.context = context;
        this.selectable = selectable;
        this.changeListener = changeListener;
    }

    /**
     * Returns a read-only view of the current set. setItems swaps in a new set, so a view taken
     * earlier keeps showing the old ids, and callers should fetch it again after each change.
     */
    public Set<String> getCheckedIds() {
        return Collections.unmodifiableSet(checkedIds);
    }

    /**
     * Does nothing when nothing is ticked, so there is no refresh and no listener call.
     */
    public void clearChecked() {
        if (checkedIds.size() > 0) {
            checkedIds.clear();
            notifyDataSetChanged();
            if (changeListener != null) {
                changeListener.run();
            }
        }
    }

    /**
     * A new DayTotal starts whenever a charge's Date differs in milliseconds from the current
     * header's. Equal dates must therefore be adjacent in the input, and dates must share one time
     * of day to get one header per day. Example: a type 0 charge of 20 and a type 1 charge of 5 on
     * the same Date give a header total of 15.
     */
    public void setItems(List<ChargeItemData> chargeItemDatas) {
        List<Object> rows = new ArrayList<>(chargeItemDatas.size() + 31);
        Set<String> tmpCheckedIds = new HashSet<>();
        DayTotal dayTotal = null;
        for (ChargeItemData chargeItemData : chargeItemDatas) {
            if (dayTotal == null || chargeItemData.getDate().getTime() != dayTotal.date.getTime()) {
                dayTotal = new DayTotal();
                dayTotal.date = chargeItemData.getDate();
                rows.add(dayTotal);
            }
            // Type 1 subtracts its money; any other type adds it.
            dayTotal.total += chargeItemData.getType() == 1 ? -chargeItemData.getMoney() : chargeItemData.getMoney();
            rows.add(chargeItemData);
            // keep only the checked ids that are still present
            if (checkedIds.contains(chargeItemData.getChargeId())) {
                tmpCheckedIds.add(chargeItemData.getChargeId());
            }
        }
        // Swapping in the rebuilt set drops ids whose charges are no longer listed.
        this.checkedIds = tmpCheckedIds;
        this.items = rows;
        notifyDataSetChanged();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a ChargeItemData, which means a DayTotal, is a header.
        return items.get(position) instanceof ChargeItemData ? 1 : 0;
    }

    @Override
    public
    @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_analyse_list_day, parent, false);
            holder = new DayHeaderHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_analyse_list_charge, parent, false);
            final ChargeItemHolder chargeHolder = new ChargeItemHolder(itemView);
            holder = chargeHolder;
            // The listener is attached once per holder and finds its row at click time, so it
            // stays correct after rows move.
            if (selectable) {
                chargeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = chargeHolder.getAdapterPosition();
                        // Guards against NO_POSITION and against a position left over from before
                        // the list shrank.
                        if (position < 0) {
                            return;
                        }
                        if (position >= items.size()) {
                            return;
                        }
                        Object o = items.get(position);
                        // A header row should never carry this holder; the case is logged and
                        // ignored.
                        if (!(o instanceof ChargeItemData)) {
                            Log.e("---", "type chaos");
                            return;
                        }

                        ChargeItemData data = (ChargeItemData) o;
                        if (checkedIds.contains(data.getChargeId())) {
                            checkedIds.remove(data.getChargeId());
                        } else {
                            checkedIds.add(data.getChargeId());
                        }
                        // Only the tapped row is rebound, which redraws its check icon.
                        notifyItemChanged(position);

                        if (changeListener != null) {
                            changeListener.run();
                        }
                    }
                });
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the holder's own view type instead of recomputing it from the position.
        if (holder.getItemViewType() == 0) {
            bindDayHeader((DayHeaderHolder) holder, (DayTotal) items.get(position));
        } else {
            bindChargeItem((ChargeItemHolder) holder, (ChargeItemData) items.get(position));
        }
    }

    private void bindDayHeader(DayHeaderHolder header, DayTotal dayTotal) {
        header.dateText.setText(dateFormat.format(dayTotal.date));
        header.dayTotalText.setText(AppUtils.formatMoneyGrouped(dayTotal.total));
    }

    private void bindChargeItem(ChargeItemHolder holder, ChargeItemData item) {
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().
                imageName(item.getTypeIcon()).backgroundColor(item.getTypeColor()).imageColor(item.getTypeColor()));
        holder.typeName.setText(item.getTypeName());
        // Type 0 is shown as is, and any other type is negated; a type 1 charge of 12.5 shows
        // -12.5.
        double money = item.getType() == 0 ? item.getMoney() : -item.getMoney();
        holder.money.setText(AppUtils.formatMoneyGrouped(money));

        boolean hasPic = !TextUtils.isEmpty(item.getImageUrl());
        boolean hasMem = !TextUtils.isEmpty(item.getMemo());

        // The separator line after the picture marker appears only when a memo follows it.
        if (hasPic) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMem ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }

        if (!hasMem) {
            // With no memo, INVISIBLE keeps the memo's space when the picture marker shows, and
            // GONE collapses it otherwise.
            holder.accountMemo.setVisibility(hasPic ? View.INVISIBLE : View.GONE);
        } else {
            holder.accountMemo.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(item.getMemo());
            ((ViewGroup.MarginLayoutParams) holder.accountMemo.getLayoutParams()).leftMargin =
                    hasPic ? AppUtils.dpToPx(context, 8) : 0;
        }

        if (!selectable) {
            holder.checkIcon.setVisibility(View.GONE);
        } else {
            holder.checkIcon.setVisibility(View.VISIBLE);
            // A ticked charge gets a filled oval with the ok icon. An unticked one gets a 1px
            // outlined oval, and setImageResource(0) clears any icon left from an earlier bind of
            // the reused holder.
            if (checkedIds.contains(item.getChargeId())) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(context.getResources().getColor(R.color.skin_color_text_third));
                holder.checkIcon.setBackgroundDrawable(gd);
                holder.checkIcon.setImageResource(R.drawable.ic_ok);
            } else {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setStroke(1, context.getResources().getColor(R.color.skin_color_text_second));
                holder.checkIcon.setBackgroundDrawable(gd);
                holder.checkIcon.setImageResource(0);
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the charge row's views once, when the holder is created.
     */
    private static class ChargeItemHolder extends RecyclerView.ViewHolder {
        ImageView checkIcon;
        JZImageView typeIcon;
        TextView typeName;
        TextView money;
        View markPicture;
        View markPictureLine;
        TextView accountMemo;

        ChargeItemHolder(View itemView) {
            super(itemView);
            checkIcon = (ImageView) itemView.findViewById(R.id.charge_check);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }

    /**
     * Looks up the header's date and total views once, when the holder is created.
     */
    private static class DayHeaderHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        TextView dayTotalText;

        DayHeaderHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.charge_date);
            dayTotalText = (TextView) itemView.findViewById(R.id.charge_day_total);
        }
    }

    /**
     * date is the Date of the first charge in the group, and total is the signed sum that setItems
     * accumulates for it.
     */
    private static class DayTotal {
        private Date date;
        private double total;
    }


}
