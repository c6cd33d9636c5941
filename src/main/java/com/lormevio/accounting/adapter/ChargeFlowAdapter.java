/*
 * Groups charge records into month and day buckets with running income and expense totals, then
 * flattens them into typed rows (month header, day header, charge item) that a RecyclerView shows.
 * rebuildData fills three insertion-ordered maps in one pass over the input. rebuildRows turns
 * those maps into rows and lets DiffUtil dispatch the changes. When month headers are shown, the
 * day and item rows of a month appear only if its key is in expandedMonths. Tapping a month header
 * toggles that key and rebuilds the rows, and tapping an item opens its detail screen. A month key
 * is the first seven characters of a day key.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ChargeFlowAdapter extends RecyclerView.Adapter {
    private static final int TYPE_MONTH = 0;
    private static final int TYPE_DAY = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * When true, month headers are shown even if all items fall in one month; otherwise they
     * appear only when more than one month is present.
     */
    private boolean forceMonthHeaders;
    private Context context;

    /**
     * Passed unchanged to the detail screen started from an item row.
     */
    private boolean editable;

    /**
     * The three maps are keyed by month or day string, and LinkedHashMap keeps the first-seen
     * order of the input list, which becomes the row order; dayItems shares its keys with
     * dayGroups.
     */
    private LinkedHashMap<String, FlowGroup> monthGroups = new LinkedHashMap<>();
    private LinkedHashMap<String, FlowGroup> dayGroups = new LinkedHashMap<>();
    private LinkedHashMap<String, List<ChargeItemData>> dayItems = new LinkedHashMap<>();

    /**
     * Survives rebuildData and clearData, so expanded months stay open across reloads; only
     * clearExpandedMonths and the header click change it.
     */
    private Set<String> expandedMonths = new HashSet<>();
    /**
     * Flattened list behind getItemCount and getItemViewType; each row carries a FlowGroup for
     * month and day types or a ChargeItemData for item rows.
     */
    private List<FlowRow> rows = new ArrayList<>();
    /**
     * Day header text: two-digit month, day and the weekday name in Chinese.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);

    public ChargeFlowAdapter(Context context) {
        this.forceMonthHeaders = false;
        this.context = context;
    }

    /**
     * Plain reload: month headers are not forced and no month is auto-expanded.
     */
    public void setData(List<ChargeItemData> itemList, boolean editable) {
        rebuildData(itemList, editable, false, false);
    }

    /**
     * Drops all groups and rows and refreshes the whole list without diffing; expandedMonths is
     * left as it is.
     */
    public void clearData() {
        monthGroups.clear();
        dayGroups.clear();
        dayItems.clear();
        rows.clear();
        notifyDataSetChanged();
    }

    public void clearExpandedMonths() {
        expandedMonths.clear();
    }

    /**
     * The maps are cleared and refilled in one pass, then rebuildRows diffs the new rows against
     * the rows shown before.
     */
    public void rebuildData(List<ChargeItemData> itemList, boolean editable, boolean forceMonthHeaders, boolean expandLatestMonth) {
        DateFormat sdf = com.lormevio.accounting.util.DateUtils.getDayFormat();
        this.editable = editable;
        this.forceMonthHeaders = forceMonthHeaders;
        monthGroups.clear();
        dayGroups.clear();
        dayItems.clear();

        for (ChargeItemData item : itemList) {
            String date = sdf.format(item.getDate());
            // Every item whose day string shares the same first seven characters lands in the same
            // month group.
            String month = date.substring(0, 7);
            FlowGroup monthGroup = monthGroups.get(month);
            if (monthGroup == null) {
                monthGroup = new FlowGroup(month, item.getDate());
                monthGroups.put(month, monthGroup);
            }
            FlowGroup dayGroup = dayGroups.get(date);
            if (dayGroup == null) {
                dayGroup = new FlowGroup(date, item.getDate());
                dayGroups.put(date, dayGroup);
            }
            List<ChargeItemData> list = dayItems.get(date);
            if (list == null) {
                list = new ArrayList<>();
                dayItems.put(date, list);
            }
            // Bill type 0 counts as income and any other value as expense; the raw money value is
            // added in both cases, so totals stay unsigned.
            if (item.getBillType() == 0) {
                monthGroup.income += item.getMoney();
                dayGroup.income += item.getMoney();
            } else {
                monthGroup.expense += item.getMoney();
                dayGroup.expense += item.getMoney();
            }
            list.add(item);
        }

        // Auto-expansion happens only when nothing is expanded yet, so a month the user opened
        // survives later rebuilds; the month chosen is that of the first item in itemList, and
        // monthGroups being non-empty guarantees that item exists.
        if (expandLatestMonth && monthGroups.size() > 0 && expandedMonths.size() == 0) {
            expandedMonths.add(sdf.format(itemList.get(0).getDate()).substring(0, 7));
        }

        rebuildRows();
    }

    private void rebuildRows() {
        // Example: all items in one month with forceMonthHeaders false gives no headers, and every
        // day is listed as if expanded.
        boolean displayMonth = forceMonthHeaders || monthGroups.size() > 1;
        // The previous rows are copied before clearing because the DiffUtil callback compares them
        // against the rebuilt list.
        final List<FlowRow> oldRows = new ArrayList<>(rows);

        rows.clear();
        // A month header is emitted the first time one of its days is met, so it precedes that
        // day; later days of the same month never add a second header.
        Set<String> months = new HashSet<>(displayMonth ? monthGroups.size() : 0);
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String date = entry.getKey();
            List<ChargeItemData> items = entry.getValue();
            String month = date.substring(0, 7);
            if (displayMonth && months.add(month)) {
                rows.add(new FlowRow(TYPE_MONTH, monthGroups.get(month)));
            }
            // A collapsed month contributes only its header row.
            if (!displayMonth || expandedMonths.contains(month)) {
                rows.add(new FlowRow(TYPE_DAY, dayGroups.get(date)));
                for (ChargeItemData item : items) {
                    rows.add(new FlowRow(TYPE_ITEM, item));
                }
            }
        }

        // 使用DiffUtil来处理数据更新
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return rows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Group rows match by key; any two item rows of the same type count as the same
                // item, so changes among items surface as content changes.
                FlowRow oldRow = oldRows.get(oldItemPosition);
                FlowRow newRow = rows.get(newItemPosition);
                if (oldRow.type != newRow.type) {
                    return false;
                } else if (oldRow.type != TYPE_ITEM) {
                    FlowGroup oldGroup = (FlowGroup) oldRow.item;
                    FlowGroup newGroup = (FlowGroup) newRow.item;
                    return oldGroup.key.equals(newGroup.key);
                }
                return true;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Group rows are unchanged only when both totals match; item rows always report
                // changed, so they are rebound after every rebuild.
                FlowRow oldRow = oldRows.get(oldItemPosition);
                FlowRow newRow = rows.get(newItemPosition);
                if (oldRow.type == newRow.type && oldRow.type != TYPE_ITEM) {
                    FlowGroup oldGroup = (FlowGroup) oldRow.item;
                    FlowGroup newGroup = (FlowGroup) newRow.item;
                    return oldGroup.income == newGroup.income && oldGroup.expense == newGroup.expense;
                }
                return false;
            }
        }).dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_MONTH) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_month, parent, false);
            final MonthViewHolder monthHolder = new MonthViewHolder(view);
            holder = monthHolder;
            monthHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = monthHolder.getAdapterPosition();
                    if (adapterPosition >= 0 && adapterPosition < rows.size()) {
                        FlowGroup monthGroup = (FlowGroup) rows.get(adapterPosition).item;
                        boolean expanded = false;
                        // remove returns true when the month was expanded, which collapses it;
                        // otherwise the key is added and the month expands.
                        if (!expandedMonths.remove(monthGroup.key)) {
                            expanded = true;
                            expandedMonths.add(monthGroup.key);
                        }
                        monthHolder.toggle.animate().rotation(expanded ? 180 : 0).start();
                        // Recomputing rows lets DiffUtil insert or remove the month's day and item
                        // rows below this header.
                        rebuildRows();
                    }
                }
            });
        } else if (viewType == TYPE_DAY) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_day, parent, false);
            holder = new DayViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_item, parent, false);
            final ItemViewHolder itemHolder = new ItemViewHolder(view);
            holder = itemHolder;
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = itemHolder.getAdapterPosition();
                    if (adapterPosition >= 0 && adapterPosition < rows.size()) {
                        ChargeItemData item = (ChargeItemData) rows.get(adapterPosition).item;
                        // Opens the detail screen with the charge id and the editable flag from
                        // the last rebuild.
                        context.startActivity(ChargeDetailActivity.newIntent(context, item.getChargeId(), editable));
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_MONTH) {
            bindMonthHolder((MonthViewHolder) holder, (FlowGroup) rows.get(position).item);
        } else if (type == TYPE_DAY) {
            bindDayHolder((DayViewHolder) holder, (FlowGroup) rows.get(position).item);
        } else {
            bindItemHolder((ItemViewHolder) holder, (ChargeItemData) rows.get(position).item);
        }
    }

    /**
     * The key is read as year in characters 0–4 and month in characters 5–7; the arrow rotation is
     * reset on every bind so recycled headers match expandedMonths.
     */
    private void bindMonthHolder(MonthViewHolder holder, FlowGroup monthGroup) {
        holder.month.setText(monthGroup.key.substring(5, 7) + "月");
        holder.year.setText(monthGroup.key.substring(0, 4) + "年");
        holder.totalIn.setText("流入：" + AppUtils.formatMoney(monthGroup.income));
        holder.totalOut.setText("流出：" + AppUtils.formatMoney(monthGroup.expense));
        // Net figure for the month; income 100 and expense 30 show as 70.
        holder.totalMoney.setText(AppUtils.formatMoney(monthGroup.income - monthGroup.expense));
        holder.toggle.animate().rotation(expandedMonths.contains(monthGroup.key) ? 180 : 0).start();
    }

    private void bindDayHolder(DayViewHolder holder, FlowGroup dayGroup) {
        holder.date.setText(dateFormat.format(dayGroup.date));
        // Net figure for the day, computed the same way as the month total.
        holder.money.setText(AppUtils.formatMoney(dayGroup.income - dayGroup.expense));
    }

    private void bindItemHolder(ItemViewHolder holder, ChargeItemData item) {
        boolean hasMarkPicture = !TextUtils.isEmpty(item.getImageUrl());
        boolean hasMemo = !TextUtils.isEmpty(item.getMemo());

        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(item.getTypeIcon()).imageColor(item.getTypeColor()).borderColor(item.getTypeColor()));
        holder.typeName.setText(item.getTypeName());
        // Item amounts are signed here: income stays positive, while an expense of 25 shows as
        // -25.
        double money = item.getBillType() == 0 ? item.getMoney() : -item.getMoney();
        holder.money.setText(AppUtils.formatMoney(money));
        // The picture marker shows when an image URL exists, and its separator line only when a
        // memo follows it.
        if (hasMarkPicture) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        if (hasMemo) {
            holder.accountMemo.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(item.getMemo());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.accountMemo.getLayoutParams();
            // The memo is indented 8dp only when the picture marker sits before it; the existing
            // layout params are changed in place.
            layoutParams.leftMargin = hasMarkPicture ? AppUtils.dpToPx(context, 8) : 0;
        } else {
            // Without a memo, INVISIBLE keeps the memo's space when a picture is present, while
            // GONE collapses it otherwise.
            holder.accountMemo.setVisibility(hasMarkPicture ? View.INVISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    /**
     * One month or day bucket: key is its map key, date is the date of the item that created it
     * (used by the day header), and income and expense are sums.
     */
    private static class FlowGroup {
        private String key;
        private Date date;
        private double income;
        private double expense;

        FlowGroup(String key, Date date) {
            this.key = key;
            this.date = date;
        }
    }

    /**
     * type is one of the three TYPE constants and selects whether item is a FlowGroup or a
     * ChargeItemData.
     */
    private static class FlowRow {
        private final int type;
        private final Object item;

        FlowRow(int type, Object item) {
            this.type = type;
            this.item = item;
        }
    }

    /**
     * Each holder looks up its child views once so that binding only sets values.
     */
    private static class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView month;
        TextView year;
        TextView totalMoney;
        TextView totalIn;
        TextView totalOut;
        View toggle;

        MonthViewHolder(View itemView) {
            super(itemView);
            month = (TextView) itemView.findViewById(R.id.month);
            year = (TextView) itemView.findViewById(R.id.year);
            toggle = itemView.findViewById(R.id.toggle);
            totalMoney = (TextView) itemView.findViewById(R.id.total_money);
            totalIn = (TextView) itemView.findViewById(R.id.total_in);
            totalOut = (TextView) itemView.findViewById(R.id.total_out);
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView money;

        DayViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            money = (TextView) itemView.findViewById(R.id.money);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        JZImageView typeIcon;
        TextView typeName;
        TextView money;
        View markPicture;
        View markPictureLine;
        TextView accountMemo;

        ItemViewHolder(View itemView) {
            super(itemView);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }
}
