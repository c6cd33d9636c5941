/*
 * Builds a RecyclerView list made of a supplied header view followed by collapsible period groups;
 * expanding a group lists its charges under day subheaders that carry the day's summed amount.
 * setData copies the groups and the per-group item lists, keeps expansion only for groups still
 * present, and calls refreshRows. refreshRows flattens everything into the rows list of typed
 * FlowRow entries. Both setData and group clicks rebuild rows and dispatch a DiffUtil result, so
 * all row changes must happen on the main thread. Binding reads rows by position, and tapping an
 * item opens its charge detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.os.Looper;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillGroupUtils;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillFlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types stored in each FlowRow and returned by getItemViewType; onCreateViewHolder throws
     * for any other value.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_DAY = 2;
    private static final int TYPE_ITEM = 3;

    /**
     * Payload of a day subheader: the timestamp it stands for, and the sum of getMoney over the
     * consecutive items sharing that exact timestamp, filled in by refreshRows.
     */
    private static final class DayTotal {
        final Date date;
        double total;

        public DayTotal(Date d) {
            date = d;
        }
    }

    /**
     * One flattened list entry, a view type plus its payload: null for the header, a BillGroup for
     * groups, a DayTotal for days and a ChargeItemData for items.
     */
    private static final class FlowRow {
        final int type;
        final Object payload;

        FlowRow(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    private Context context;
    private View headerView;
    private List<BillGroupUtils.BillGroup> groups = new ArrayList<>();
    /**
     * Items per group id; a group with no entry or an empty list adds no rows when expanded and
     * gets a dimmed arrow.
     */
    private Map<String, List<ChargeItemData>> itemsByGroup = new HashMap<>();
    /**
     * Ids of currently expanded groups; group clicks toggle them and setData prunes them.
     */
    private Set<String> expandedGroupIds = new HashSet<>();
    /**
     * Formats fractions as a percent with one decimal, so 0.256 becomes 25.6%.
     */
    private final DecimalFormat percentFormat = new DecimalFormat("0.0%");
    /**
     * Month, day and weekday name for day subheaders; the fixed locale makes the weekday Chinese.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    /**
     * Flattened rows behind getItemCount, getItemViewType and binding; index 0 is always the
     * header.
     */
    private List<FlowRow> rows = new ArrayList<>();
    /**
     * Picks the group label in bindGroup: 1 shows a single date, 2 a seven-day span from the
     * start, 3 a month, 4 a year, and any other value leaves the label empty.
     */
    private int periodType;
    /**
     * Only forwarded to the detail screen when an item is clicked.
     */
    private boolean isCurrentBook;

    public BillFlowAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
        // Seeds the header row so the header shows even before setData is called.
        rows.add(new FlowRow(TYPE_HEADER, null)); //添加头部
    }

    public void setData(List<BillGroupUtils.BillGroup> groups, Map<String, List<ChargeItemData>> itemsMap,
                        int periodType, boolean isCurrentBook) {
        // Copies into the adapter's own collections, so later changes to the caller's lists do not
        // alter rows until the next setData.
        this.groups.clear();
        this.groups.addAll(groups);
        this.itemsByGroup.clear();
        this.itemsByGroup.putAll(itemsMap);
        this.isCurrentBook = isCurrentBook;

        // Keeps expansion only for groups that still exist, so ids of removed groups do not
        // linger, while a group that is still present stays expanded.
        Set<String> expandedSet = new HashSet<>();
        for (BillGroupUtils.BillGroup group : groups) {
            if (expandedGroupIds.contains(group.id)) {
                expandedSet.add(group.id);
            }
        }
        this.expandedGroupIds = expandedSet;
        this.periodType = periodType;
        // Forced refresh: every non-header row reports changed contents and rebinds with the new
        // data, even where a group matches.
        refreshRows(true);
    }

    /**
     * Rebuilds rows from groups, expansion state and items, then diffs against the previous rows
     * and dispatches the changes to this adapter. With force, every row except the header is
     * reported changed. Without it, a group row is kept unchanged when
     * BillGroupUtils.isSameContent reports it equal.
     */
    private void refreshRows(boolean force) {
        // Dispatching the diff notifies the RecyclerView, so this must run on the main thread; any
        // other thread gets a RuntimeException.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Can't call notifyChange at no UI-Thread");
        }

        // Snapshot of the previous rows for the diff, taken before rows is cleared and refilled in
        // place.
        final List<FlowRow> oldRows = new ArrayList<>(rows);
        rows.clear();
        rows.add(new FlowRow(TYPE_HEADER, null));

        for (BillGroupUtils.BillGroup group : groups) {
            rows.add(new FlowRow(TYPE_GROUP, group));
            if (expandedGroupIds.contains(group.id)) {
                List<ChargeItemData> items = itemsByGroup.get(group.id);
                if (items != null && items.size() > 0) {
                    // Items are split into runs by exact timestamp: a new DayTotal begins whenever
                    // an item's date differs from the previous item's. For items at times A, A, B
                    // with money 10, 5 and 3, the rows are day A with 15, two items, then day B
                    // with 3 and one item.
                    DayTotal currentDt = null;
                    for (ChargeItemData item : items) {
                        Date date = item.getDate();
                        if (currentDt == null || date.getTime() != currentDt.date.getTime()) {
                            currentDt = new DayTotal(date);
                            rows.add(new FlowRow(TYPE_DAY, currentDt));
                        }
                        // Adds the raw getMoney value, without the sign that bindItem applies by
                        // bill type.
                        currentDt.total += item.getMoney();
                        rows.add(new FlowRow(TYPE_ITEM, item));
                    }
                }
            }
        }

        final List<FlowRow> newRows = rows;
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return newRows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // The header pair matches without touching payloads, since the header payload is
                // null.
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                FlowRow oldRow = oldRows.get(oldItemPosition);
                FlowRow newRow = newRows.get(newItemPosition);
                if (oldRow.type != newRow.type) {
                    return false;
                }
                // Group rows are matched with BillGroupUtils.isSameGroup; any two day rows or any
                // two item rows count as the same item, so DiffUtil pairs them by type and leaves
                // rebinding to areContentsTheSame.
                if (oldRow.type == TYPE_GROUP) {
                    return BillGroupUtils.isSameGroup(((BillGroupUtils.BillGroup) oldRow.payload),
                            ((BillGroupUtils.BillGroup) newRow.payload));
                }
                return true;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                // Set by setData, so every group, day and item row rebinds with the fresh data.
                if (force) {
                    return false;
                }
                FlowRow oldRow = oldRows.get(oldItemPosition);
                FlowRow newRow = newRows.get(newItemPosition);
                if (oldRow.type != newRow.type) {
                    return false;
                }
                // Without force, an unchanged group is not rebound, so bindGroup does not run
                // again and the arrow animation started in the click handler plays out.
                if (oldRow.type == TYPE_GROUP) {
                    return BillGroupUtils.isSameContent(((BillGroupUtils.BillGroup) oldRow.payload),
                            ((BillGroupUtils.BillGroup) newRow.payload));
                }
                return false; //日期和明细行总是刷新
            }
        }, true).dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_HEADER) {
            // The header uses the supplied view as it is and is never bound.
            holder = new RecyclerView.ViewHolder(headerView) {
            };
        } else if (viewType == TYPE_GROUP) {
            final View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.list_form2_curve_detail_group, parent, false);
            final GroupViewHolder groupHolder = new GroupViewHolder(itemView);
            holder = groupHolder;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be -1 while the list is changing, so positions
                    // outside rows are ignored.
                    int position = groupHolder.getAdapterPosition();
                    if (position >= 0 && position < rows.size()) {
                        FlowRow clickedRow = rows.get(position);
                        if (clickedRow.type != TYPE_GROUP) {
                            Log.e("---", "group click event with not group type!!!");
                            return;
                        }
                        BillGroupUtils.BillGroup group = ((BillGroupUtils.BillGroup) clickedRow.payload);
                        // Toggles expansion and animates the arrow between 0 and 180 degrees, the
                        // same rotations bindGroup sets for collapsed and expanded groups.
                        if (expandedGroupIds.contains(group.id)) { //合上
                            expandedGroupIds.remove(group.id);
                            groupHolder.arrowView.animate().rotation(0).start();
                        } else { //展开
                            expandedGroupIds.add(group.id);
                            groupHolder.arrowView.animate().rotation(180).start();
                        }
                        // A non-forced rebuild inserts or removes this group's day and item rows.
                        refreshRows(false);
                    }
                }
            });
        } else if (viewType == TYPE_DAY) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.list_form2_bill_flow_day, parent, false);
            holder = new DayViewHolder(itemView);
        } else if (viewType == TYPE_ITEM) {
            final View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.list_form2_bill_flow_item, parent, false);
            final ItemViewHolder itemHolder = new ItemViewHolder(itemView);
            holder = itemHolder;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores clicks without a valid position; otherwise opens the detail screen
                    // for the item's charge id and passes isCurrentBook.
                    int position = itemHolder.getAdapterPosition();
                    if (position >= 0 && position < rows.size()) {
                        FlowRow flowRow = rows.get(position);
                        ChargeItemData item = (ChargeItemData) flowRow.payload;
                        context.startActivity(ChargeDetailActivity.newIntent(context, item.getChargeId(), isCurrentBook));
                    }
                }
            });
        } else {
            throw new RuntimeException("unknown type!");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has no binding here; headerView is shown as supplied.
        int type = getItemViewType(position);
        if (type == TYPE_GROUP) {
            bindGroup(((GroupViewHolder) holder), position);
        } else if (type == TYPE_DAY) {
            bindDay(((DayViewHolder) holder), position);
        } else if (type == TYPE_ITEM) {
            bindItem(((ItemViewHolder) holder), position);
        }
    }

    private void bindGroup(GroupViewHolder holder, int position) {
        BillGroupUtils.BillGroup group = ((BillGroupUtils.BillGroup) rows.get(position).payload);

        final String dateText;
        // The label depends on periodType; for 2 it is the start as MM.dd, a dash, the MM.dd six
        // days later (6 × 86,400,000 ms = 518,400,000 ms), then the year.
        if (periodType == 1) {
            dateText = new SimpleDateFormat("MM月dd日\nyyyy年", Locale.getDefault())
                    .format(group.startDate);
        } else if (periodType == 2) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd", Locale.getDefault());
            // getYear counts years since 1900, so 1900 is added to get the calendar year.
            dateText = String.format(Locale.getDefault(), "%s-%s\n%04d年",
                    sdf.format(group.startDate), sdf.format(new Date(group.startDate.getTime() + 86400000 * 6L)),
                    group.startDate.getYear() + 1900);
        } else if (periodType == 3) {
            dateText = new SimpleDateFormat("MM月\nyyyy年", Locale.getDefault())
                    .format(group.startDate);
        } else if (periodType == 4) {
            dateText = String.format(Locale.getDefault(), "%04d年",
                    group.startDate.getYear() + 1900);
        } else {
            dateText = null;
        }

        holder.dateView.setText(dateText);
        holder.moneyView.setText(AppUtils.formatMoneyGrouped(group.money));
        holder.percentView.setText(percentFormat.format(group.percent));
        holder.maxView.setText(AppUtils.formatMoneyGrouped(group.maxMoney));
        // Rotation is set directly, without animation, from the expansion state so a recycled view
        // points the right way.
        holder.arrowView.setRotation(expandedGroupIds.contains(group.id) ? 180 : 0);

        // The arrow takes the skin's secondary text color when the group has items and the divider
        // color when it has none.
        boolean enable = itemsByGroup.get(group.id) != null && itemsByGroup.get(group.id).size() > 0;
        SkinResources skinResources = SkinManager.getInstance().getSkinResources();
        holder.arrowView.setImageColor(
                enable ? skinResources.getColor("skin_color_text_second") : skinResources.getColor("skin_color_divider")
        );
    }

    private void bindDay(DayViewHolder holder, int position) {
        DayTotal dt = (DayTotal) rows.get(position).payload;
        holder.dateView.setText(dayFormat.format(dt.date));
        holder.moneyView.setText(AppUtils.formatMoneyGrouped(dt.total));
    }

    private void bindItem(ItemViewHolder holder, int position) {
        ChargeItemData item = (ChargeItemData) rows.get(position).payload;
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .image(item.getTypeIcon()).imageColor(item.getTypeColor()).fillColor(item.getTypeColor()));
        holder.typeName.setText(item.getTypeName());

        // Bill type 0 shows the money as it is; any other type shows it negated, so 12.5 becomes
        // -12.5.
        double amount = item.getBillType() == 0 ? item.getMoney() : -item.getMoney();
        holder.moneyView.setText(AppUtils.formatMoneyGrouped(amount));

        // With both an image and a memo, the picture mark, its separator and the memo all show and
        // the memo gets an 8dp left margin. With an image only, the separator hides and the memo
        // turns INVISIBLE so it still takes space. With a memo only, picture and separator hide
        // and the memo has no margin. With neither, all three are gone.
        boolean hasImg = !TextUtils.isEmpty(item.getImageUrl());
        boolean hasMemo = !TextUtils.isEmpty(item.getMemo());
        if (hasImg) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        if (!hasMemo) {
            holder.memoView.setVisibility(hasImg ? View.INVISIBLE : View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(item.getMemo());
            ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) holder.memoView.getLayoutParams());
            // The margin is changed on the existing layout params object.
            lp.leftMargin = hasImg ? AppUtils.dpToPx(context, 8f) : 0;
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions map one to one onto rows.
        return rows.get(position).type;
    }

    /**
     * Holds the group row views; bindGroup and the click handler both rotate arrowView.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView moneyView;
        TextView percentView;
        TextView maxView;
        JZImageView arrowView;

        GroupViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
            moneyView = itemView.findViewById(R.id.money);
            percentView = itemView.findViewById(R.id.percent);
            maxView = itemView.findViewById(R.id.max);
            arrowView = itemView.findViewById(R.id.arrow);
        }
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView moneyView;

        DayViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
            moneyView = itemView.findViewById(R.id.money);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        JZImageView typeIcon;
        TextView typeName;
        TextView moneyView;
        View markPicture;
        View markPictureLine;
        TextView memoView;

        ItemViewHolder(View itemView) {
            super(itemView);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            moneyView = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            memoView = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }
}
