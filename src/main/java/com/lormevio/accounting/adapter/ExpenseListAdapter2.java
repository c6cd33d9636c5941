/*
 * Shows a flat list of expense markers as date rows and charge rows in a RecyclerView, with an
 * optional header view that takes position 0 and moves every item one index down. getItemViewType
 * and onBindViewHolder both map a position to an item in the same way, and onCreateViewHolder
 * picks a layout from the type that getItemViewType returns. Charge rows take one of two forms: a
 * ChargeItemData project summary that opens the settle screen, or an EChargeItemData single
 * expense that opens its detail screen. setItems and setHeaderView may be called in either order,
 * because every lookup checks headerView first.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.DatedAmount;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseSettleActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpenseListAdapter2 extends RecyclerView.Adapter {

    /**
     * The view type ids only need to differ from each other; getItemViewType returns them and
     * onCreateViewHolder and onBindViewHolder switch on them.
     */
    private static final int TYPE_HEADER = 0x160;
    private static final int TYPE_DATE = 0x161;
    private static final int TYPE_CHARGE = 0x162;
    private final Context context;
    /**
     * The adapter owns this list, and setItems copies entries into it, so later changes to the
     * caller's list are not seen here.
     */
    private List<ExpenseMarker> items;
    /**
     * When non-null, this view is row 0 and item i is shown at position i + 1.
     */
    private View headerView;

    public ExpenseListAdapter2(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Replaces every item and redraws the whole list. A null argument throws at addAll.
     */
    public void setItems(List<ExpenseMarker> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Only position 0 is reported as inserted, so the RecyclerView adds the header row without
     * rebinding the others.
     */
    public void setHeaderView(View header) {
        this.headerView = header;
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows wrap the one shared headerView and inflate nothing. Any type other than date
        // or header gets the charge layout.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case TYPE_DATE:
                View view = layoutInflater.inflate(R.layout.view_expense_date, parent, false);
                viewHolder = new DateViewHolder(view);
                break;
            case TYPE_HEADER:
                viewHolder = new DateViewHolder(headerView);
                break;
            default:
                view = layoutInflater.inflate(R.layout.view_expense_charge, parent, false);
                viewHolder = new ChargeViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // item stays null at the header position, and the default branch below skips binding for
        // it. Example with a header: position 3 binds items.get(2).
        ExpenseMarker item = null;
        if (headerView != null) {
            if (position > 0) {
                item = items.get(position - 1);
            }
        } else {
            item = items.get(position);
        }

        switch (getItemViewType(position)) {
            case TYPE_DATE:
                bindDateItem((DatedAmount) item, (DateViewHolder) holder);
                break;
            case TYPE_CHARGE:
                bindChargeItem(item, (ChargeViewHolder) holder);
                break;
            default:
                break;
        }
    }

    /**
     * textColor starts at the primary skin color on every bind and changes only for a settled
     * expense, so a recycled holder never keeps an earlier row's grey text.
     */
    private void bindChargeItem(ExpenseMarker item, ChargeViewHolder holder) {
        int textColor;
        com.skin.core.SkinResources skinResources = com.skin.core.SkinManager.getInstance().getSkinResources();
        textColor = skinResources.getColor("skin_color_text_primary");
        if (item instanceof ChargeItemData) {
            final ChargeItemData chargeItem = (ChargeItemData) item;
            holder.nameText.setText(chargeItem.getTypeName() + "-全项目");
            holder.moneyText.setText(AppUtils.formatMoney(chargeItem.getMoney(), true, false));
            holder.memoLayout.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ExpenseSettleActivity.newIntent(context, chargeItem.getId(),chargeItem.getBooksId(),true));
                }
            });
            // Project summaries get 1dp of icon padding and single expenses get 2dp, so each form
            // sets its padding on every bind.
            holder.image.setImageState(new JZImageView.ImageStateBuilder().imageName(chargeItem.getIcon()).imageColor(chargeItem.getColor()));
            int dp1 = AppUtils.dip2px(context, 1.0f);
            holder.image.setPadding(dp1, dp1, dp1, dp1);
            holder.extraText.setVisibility(View.GONE);
        } else {
            // Every charge row that is not a ChargeItemData is cast to EChargeItemData, so any
            // other ExpenseMarker type here would throw ClassCastException.
            final EChargeItemData expenseItem = (EChargeItemData) item;
            holder.nameText.setText(expenseItem.name + (expenseItem.end == 1 ? "已领款" : ""));
            // The amount shown already includes extraMoney. Example: money 100 and extraMoney -20
            // pass 80 to formatMoney, and extraText shows the bad-debt label with -20. With
            // extraMoney 0 the label is hidden.
            holder.moneyText.setText(AppUtils.formatMoney(expenseItem.getMoney() + expenseItem.extraMoney, true, false));
            holder.extraText.setVisibility(expenseItem.extraMoney != 0 ? View.VISIBLE : View.GONE);

            // An expense with end == 1 gets the status suffix in its name and the secondary text
            // color.
            if (expenseItem.getEnd() == 1) {
                textColor = skinResources.getColor("skin_color_text_second");
            }
            // A zero extraMoney also takes the else branch, but that text is already hidden above.
            if (expenseItem.extraMoney > 0) {
                holder.extraText.setText("含补贴" + AppUtils.formatMoney(expenseItem.extraMoney, true, false));
            } else {
                holder.extraText.setText("含坏账" + AppUtils.formatMoney(expenseItem.extraMoney, true, false));
            }

            // The divider shows only when both a picture and a memo exist. The memo block is
            // hidden only when neither exists.
            boolean hasPicture = expenseItem.images > 0;
            boolean hasMemo = !TextUtils.isEmpty(expenseItem.getMemo());
            if (hasPicture && hasMemo) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
            if (!hasPicture && !hasMemo) {
                holder.memoLayout.setVisibility(View.GONE);
            } else {
                holder.memoLayout.setVisibility(View.VISIBLE);
            }

            holder.cameraIcon.setVisibility(hasPicture ? View.VISIBLE : View.GONE);
            holder.memoText.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
            // The memo text is set even when hidden, so a recycled holder never keeps another
            // row's memo.
            holder.memoText.setText(expenseItem.getMemo());
            // The listener is replaced on each bind, so a recycled row opens the expense it now
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ExpenseChargeDetailActivity.createIntent(context, expenseItem.getEcId()));
                }
            });
            holder.image.setImageState(new JZImageView.ImageStateBuilder().imageName(expenseItem.coinId).imageColor(expenseItem.color).strokeColor(expenseItem.color));
            int dp2 = AppUtils.dip2px(context, 2.0f);
            holder.image.setPadding(dp2, dp2, dp2, dp2);
        }
        // Both charge forms reach this point, so the chosen color applies to name and amount
        // alike.
        holder.moneyText.setTextColor(textColor);
        holder.nameText.setTextColor(textColor);
    }

    /**
     * The top divider is hidden for the date row at position 0 without a header, or at position 1
     * directly under the header. This method never sets it back to visible.
     */
    private void bindDateItem(final DatedAmount item, DateViewHolder holder) {
        if (holder.getAdapterPosition() <= 1) {
            holder.topDivider.setVisibility(View.GONE);
        }

        // The pattern prints the date, two spaces and the short weekday name.
        holder.dateText.setText(DateUtils.formatDate(item.parseDate(), "yyyy-MM-dd  EE"));
    }

    @Override
    public int getItemCount() {
        if (headerView != null) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        ExpenseMarker item;
        if (headerView != null) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            item = items.get(position - 1);
        } else {
            item = items.get(position);
        }
        return item instanceof DatedAmount ? TYPE_DATE : TYPE_CHARGE;
    }

    /**
     * Looks up the charge layout's views once per holder and makes the row background transparent.
     */
    static class ChargeViewHolder extends RecyclerView.ViewHolder {
        JZImageView image;
        TextView moneyText;
        TextView nameText;
        JZImageView cameraIcon;
        TextView memoText;
        View divider;
        View memoLayout;
        TextView extraText;

        public ChargeViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(Color.TRANSPARENT);
            image = (JZImageView) itemView.findViewById(R.id.iv_bt);
            cameraIcon = (JZImageView) itemView.findViewById(R.id.iv_camera);
            nameText = (TextView) itemView.findViewById(R.id.tv_cname);
            moneyText = (TextView) itemView.findViewById(R.id.tv_cmoney);
            memoText = (TextView) itemView.findViewById(R.id.tv_memo);
            divider = itemView.findViewById(R.id.div);
            memoLayout = itemView.findViewById(R.id.ll_memo);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
        }
    }

    /**
     * Not static, because it compares its view with the adapter's headerView. For the header,
     * dateText and topDivider stay null, which is harmless since header rows are never bound. Date
     * rows always hide the day total.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        View topDivider;

        public DateViewHolder(View itemView) {
            super(itemView);
            if (itemView != headerView) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
                dateText = (TextView) itemView.findViewById(R.id.tv_date);
                topDivider = itemView.findViewById(R.id.top_div);
                View daySumText = itemView.findViewById(R.id.tv_dmoney);
                daySumText.setVisibility(View.GONE);
            }
        }
    }
}
