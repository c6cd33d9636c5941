/*
 * Turns a list of fund transfers into a list grouped by month, with month title rows and transfer
 * rows mixed in one raw list. setData rebuilds that list and refreshes the whole view.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all tell the two kinds of row apart by
 * the element's type, so they stay consistent. Each transfer row shows its day, the receiving
 * account's icon, the amount, the "from 转到 to" account names and an optional memo. Tapping a
 * transfer row opens the transfer detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundTransferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list whose elements are month title Strings and FundTransferMergeData records, stored in
     * display order.
     */
    private List items = new ArrayList();
    /**
     * Day-level format for transfer rows; month titles use a separate year-and-month format built
     * in setData.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_TITLE = 1;
    private Context context;

    public FundTransferAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<FundTransferMergeData> data) {
        // A null argument leaves the current rows unchanged and sends no notification.
        if (data != null) {
            if (items.size() > 0) {//有数据先把原来的数据清除
                items.clear();
            }
            // Each record's outgoing charge date is formatted to year and month, and a title row
            // is added the first time a month is seen.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
            for (FundTransferMergeData mergeData : data) {
                String date = sdf.format(mergeData.getOutCharge().getDate());
                // contains scans the whole list. If a month shows up again after a different
                // month, no second title is added, and its records appear under the later month's
                // title, so the input must already be ordered by month.
                if (!items.contains(date)) {
                    items.add(date);
                }
                items.add(mergeData);
            }

            notifyDataSetChanged();
        }
    }

    private boolean isTitleAt(int position) {
        // Any element that is not a transfer record, that is, a month String, counts as a title.
        return !(items.get(position) instanceof FundTransferMergeData);
    }

    @Override
    public int getItemViewType(int position) {
        return isTitleAt(position) ? TYPE_TITLE : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_transfet_record_item, parent, false);
            holder = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_transfer_record_title, parent, false);
            holder = new MonthViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This uses the same type test as getItemViewType, so the casts below match the holder
        // that onCreateViewHolder built for this position.
        if (items.get(position) instanceof FundTransferMergeData) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            final FundTransferMergeData mergeData = (FundTransferMergeData) items.get(position);
            UserCharge charge = mergeData.getOutCharge();
            UserCharge toCharge = mergeData.getInCharge();

            String date = dateFormat.format(charge.getDate());
            viewHolder.timeView.setText(date);

            // The icon comes from the receiving account, while the amount and memo come from the
            // outgoing charge.
            String icon = toCharge.getFundAccount().getColorIcon();
            viewHolder.iconView.setImageName(icon);

            String money = AppUtils.formatMoneySigned(charge.getMoney(), false, false);
            viewHolder.moneyView.setText(money);

            String fromTo = charge.getFundAccount().getAccountName() + "转到" + toCharge.getFundAccount().getAccountName();
            viewHolder.fromToView.setText(fromTo);

            String memo = charge.getMemo();
            // The memo and its divider are hidden or shown together, and both are set on every
            // bind because a recycled holder may carry the other state.
            if (TextUtils.isEmpty(memo)) {
                viewHolder.memoView.setVisibility(View.GONE);
                viewHolder.dividerView.setVisibility(View.GONE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
                viewHolder.memoView.setVisibility(View.VISIBLE);
                viewHolder.memoView.setText(charge.getMemo());
            }
            // The listener is replaced on every bind so that a recycled row opens the record it
            // currently shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "fund_transform_detail", "转账详情");
                    context.startActivity(FundTransferDetailActivity.getStartIntent(context, mergeData));
                }
            });
        } else {
            MonthViewHolder viewHolder = (MonthViewHolder) holder;
            // Title elements are the month Strings added in setData.
            viewHolder.monthView.setText((String) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MonthViewHolder extends RecyclerView.ViewHolder {

        TextView monthView;

        public MonthViewHolder(View itemView) {
            super(itemView);
            //月份标题
            monthView = (TextView) itemView.findViewById(R.id.transfer_month);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        //时间，转账图标，转账金额，备注，转账账户，分割线
        TextView timeView;
        JZImageView iconView;
        TextView moneyView, memoView, fromToView;
        View dividerView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.transfer_time);
            iconView = (JZImageView) itemView.findViewById(R.id.transfer_to_img);
            moneyView = (TextView) itemView.findViewById(R.id.transfer_money);
            memoView = (TextView) itemView.findViewById(R.id.transfer_memo);
            fromToView = (TextView) itemView.findViewById(R.id.transfer_from_to);
            dividerView = itemView.findViewById(R.id.extra_div);
        }
    }
}
