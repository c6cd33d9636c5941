/*
 * Drives a RecyclerView of installment charges grouped by month. A single flat row list mixes
 * month headers, select-all rows, date headers and charge rows, and getItemViewType picks each
 * row's type from which fields of its ChargeInstallmentItem are set. Tapping a month header loads
 * that month's detail rows once through the bill data source and caches them in monthDetails;
 * later taps splice the cached rows in or out through refreshItems, which diffs a snapshot of the
 * old list against the new one by item id. Tapping select-all or charge rows edits a selection
 * kept to one month at a time and posts an InstallmentSelectedEvent after each change.
 * setMonthAmounts must hold an entry for every month row before that row is bound.
 */
package com.lormevio.accounting.adapter;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeInstallmentItem;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.InstallmentSelectedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fundAccount.ChargeInstallmentListActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.functions.Consumer;

/**
 * Rows live in one list, items; the other maps and sets hold per-month state keyed by the month
 * string that every row carries.
 */
public class InstallmentChargeAdapter extends RecyclerView.Adapter {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int TYPE_MONTH = 0; //月份
    public static final int TYPE_SELECT_ALL = 1; //全选
    public static final int TYPE_DATE = 2; //日期
    public static final int TYPE_CHARGE = 3; //明细

    @Retention(RetentionPolicy.CLASS)
    public @interface INT_TYPE {
    }

    /**
     * Only ACTION_EXPAND is tested in refreshItems; any other value collapses the named month.
     */
    public static final int ACTION_EXPAND = 17; //展开
    public static final int ACTION_COLLAPSE = 18; //折叠

    /**
     * Rows currently shown; a LinkedList so refreshItems can insert a block at a position and
     * remove rows through its iterator.
     */
    private List<ChargeInstallmentItem> items = new LinkedList<>();
    /**
     * Snapshot of items taken at the start of each refreshItems call, so DiffUtil can compare the
     * before and after lists.
     */
    private List<ChargeInstallmentItem> oldItems = new LinkedList<>();
    /**
     * Keyed by month; first is the header label text and second the amount hint shown beside it.
     */
    private Map<String, Pair<String, String>> monthAmounts = new HashMap<>();
    /**
     * Cached detail rows per month; a key's presence means the month was already loaded, so a
     * header tap only toggles instead of querying again.
     */
    private Map<String, List<ChargeInstallmentItem>> monthDetails = new HashMap<>();
    //月份展开信息
    private Set<String> expandedMonths = new HashSet<>();
    //选中信息
    private String selectedAllMonth;
    /**
     * selectedMonth is the month the current selection belongs to; selectedAllMonth is set only
     * while every charge of that month is selected.
     */
    private String selectedMonth;
    private List<InstallmentCharge> selectedCharges = new LinkedList<>();

    private ChargeInstallmentListActivity activity;
    private String accountId;

    public InstallmentChargeAdapter(ChargeInstallmentListActivity activity, String accountId) {
        this.activity = activity;
        this.accountId = accountId;
    }

    /**
     * A null or empty map is ignored and the previous amounts are kept; otherwise the contents are
     * replaced wholesale.
     */
    public void setMonthAmounts(Map<String, Pair<String, String>> monthAmounts) {
        if (monthAmounts == null || monthAmounts.isEmpty()) return;
        this.monthAmounts.clear();
        this.monthAmounts.putAll(monthAmounts);
    }

    /**
     * On a non-empty list this either seeds the adapter, when nothing is shown yet, or expands or
     * collapses the month named by date. A null or empty list leaves items unchanged, and the diff
     * then reports no changes.
     */
    public void refreshItems(List<ChargeInstallmentItem> items, int action, String date) {
        //缓存一份旧数据
        oldItems.clear();
        // The snapshot must be taken before items is modified, or the diff would see identical
        // lists.
        oldItems.addAll(this.items);
        if (items != null && !items.isEmpty()) {

            // First load: the list holds the month rows plus the first month's detail rows, so the
            // first month starts expanded and its detail rows, every row after index 0 with the
            // same month, are cached.
            if (this.items.isEmpty()) {
                this.items.addAll(items);
                String firstMonth = this.items.get(0).month;
                List<ChargeInstallmentItem> firstMonthItems = new ArrayList<>(this.items.size());
                for (int i = 1; i < items.size(); i++) {
                    ChargeInstallmentItem item = items.get(i);
                    if (TextUtils.equals(firstMonth, item.month)) firstMonthItems.add(item);
                }
                expandedMonths.add(firstMonth);
                monthDetails.put(firstMonth, new ArrayList<>(firstMonthItems));
                // The whole list is new, so a full refresh is used instead of a diff.
                notifyDataSetChanged();
                return;
            } else {
                Iterator<ChargeInstallmentItem> iterator = this.items.iterator();
                int pos = 0;
                while (iterator.hasNext()) {
                    ChargeInstallmentItem item = iterator.next();
                    // pos is incremented before the match test, so at a match it equals that row's
                    // index plus one. For rows [A, B], expanding B reaches pos 2 at B and inserts
                    // the new rows at index 2, right after B's header.
                    pos++;
                    if (TextUtils.equals(item.month, date)) {
                        if (item.isMonth()) {
                            if (action == ACTION_EXPAND) {
                                // The break is required: after addAll the iterator is stale, and
                                // another next() would throw ConcurrentModificationException.
                                this.items.addAll(pos, items);
                                break;
                            }
                        } else {
                            // Collapse removes every non-header row of this month; the header
                            // itself stays, and the rows passed in are not read beyond the
                            // emptiness check.
                            iterator.remove(); //折叠
                        }
                    }
                }
            }
        }

        //diff更新
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            // Items match by id and contents always report equal, so only insertions, removals and
            // moves are dispatched, never per-row change updates.
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return InstallmentChargeAdapter.this.items.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                ChargeInstallmentItem oldItem = oldItems.get(oldItemPosition);
                ChargeInstallmentItem newItem = InstallmentChargeAdapter.this.items.get(newItemPosition);
                return oldItem.id.equals(newItem.id);
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        }).dispatchUpdatesTo(this);
    }

    /**
     * No notify is sent and the caches are kept; the next non-empty refreshItems takes the
     * first-load branch and calls notifyDataSetChanged.
     */
    public void clearItems() {
        items.clear();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder vh;
        // Any unknown type, including the -1 from getItemViewType, gets a charge holder.
        if (viewType == TYPE_MONTH) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_charge_installment_month, parent, false);
            vh = new MonthViewHolder(view);
        } else if (viewType == TYPE_SELECT_ALL) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_charge_installment_selall, parent, false);
            vh = new SelectAllViewHolder(view);
        } else if (viewType == TYPE_DATE) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_charge_installment_date, parent, false);
            vh = new DateViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_charge_installment_charge, parent, false);
            vh = new ChargeViewHolder(view);
        }
        final RecyclerView.ViewHolder holder = vh;
        // One listener per holder; the row is looked up from the holder's adapter position at
        // click time, since the holder is recycled across positions.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // A negative position means the holder is not bound to a row right now, such as
                // during a pending layout, so the click is ignored.
                if (pos < 0 || pos > items.size()) return;
                final ChargeInstallmentItem item = items.get(pos);
                if (viewType == TYPE_MONTH) {
                    List<ChargeInstallmentItem> dayItems = monthDetails.get(item.month);
                    // No cache entry means the month's detail rows have never loaded successfully.
                    if (dayItems == null) {
                        //展开并加载数据
                        Date dt = DateUtils.parseDate(item.month, "yyyy-MM");
                        // The month string is parsed as year and month, and the activity turns it
                        // into a two-element start and end date range for the query.
                        Date[] range = activity.computeBillPeriod(dt);
                        DataManager.getInstance().getBillDataSource()
                                .getInstallmentItems(activity, JZApp.getCurrentUserId(), accountId, item.month, range[0], range[1])
                                .compose(JZApp.workerSThreadChange())
                                .subscribe(new Consumer<List<ChargeInstallmentItem>>() {
                                    @Override
                                    public void accept(List<ChargeInstallmentItem> dayItems) throws Exception {
                                        refreshItems(dayItems, ACTION_EXPAND, item.month);
                                        monthDetails.put(item.month, dayItems);
                                        expandedMonths.add(item.month);
                                        // In this path expand is always true because the month was
                                        // just added; the same toggle code is reused from the
                                        // cached branch.
                                        boolean expand = expandedMonths.contains(item.month);
                                        MonthViewHolder monthViewHolder = (MonthViewHolder) holder;
                                        monthViewHolder.toggleIcon.animate().rotation(expand ? 180 : 0).setDuration(50).start();
                                        monthViewHolder.monthDivider.setVisibility(expand ? View.GONE : View.VISIBLE);
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // The month stays collapsed and uncached, so a later tap loads it again.
                                    }
                                });
                    } else {
                        // Cached months only toggle; refreshItems does not read expandedMonths, so
                        // updating the set after it is safe.
                        if (expandedMonths.contains(item.month)) {
                            refreshItems(dayItems, ACTION_COLLAPSE, item.month);
                            expandedMonths.remove(item.month);
                        } else {
                            refreshItems(dayItems, ACTION_EXPAND, item.month);
                            expandedMonths.add(item.month);
                            EventTracker.trackEvent(activity,"trading_staging_details","点”交易分期“——”展开流水明细");
                        }
                        boolean expand = expandedMonths.contains(item.month);
                        MonthViewHolder monthViewHolder = (MonthViewHolder) holder;
                        monthViewHolder.toggleIcon.animate().rotation(expand ? 180 : 0).setDuration(50).start();
                        monthViewHolder.monthDivider.setVisibility(expand ? View.GONE : View.VISIBLE);
                    }
                }
                if (viewType == TYPE_SELECT_ALL) {
                    List<ChargeInstallmentItem> dayItems = monthDetails.get(item.month);
                    // A second tap on an already fully selected month clears the selection; any
                    // other tap replaces it with all charges of this month, dropping a selection
                    // from another month.
                    if (TextUtils.equals(selectedMonth, item.month) && selectedAllMonth != null) {
                        selectedCharges.clear();
                        selectedMonth = null;
                        selectedAllMonth = null;
                    } else {
                        selectedCharges.clear();
                        for (ChargeInstallmentItem dayItem : dayItems) {
                            if (dayItem.charge != null) selectedCharges.add(dayItem.charge);
                        }
                        selectedMonth = item.month;
                        selectedAllMonth = item.month;
                    }
                    // A full refresh is used because select-all and charge icons of this month can
                    // all change at once.
                    notifyDataSetChanged();
                    // The event carries the adapter's own selectedCharges list, which is changed
                    // again by later taps.
                    JZApp.getEBus().post(new InstallmentSelectedEvent(item.month, selectedCharges));
                }
                if (viewType == TYPE_CHARGE) {
                    InstallmentCharge charge = items.get(pos).charge;
                    // Membership is checked by charge id through isChargeSelected, and the
                    // selection is cleared first when the tapped charge belongs to a different
                    // month.
                    if (isChargeSelected(charge)) {
                        selectedCharges.remove(charge);
                        //非选中,清空月份选中信息
                        if (selectedCharges.isEmpty()) {
                            selectedAllMonth = null;
                            selectedMonth = null;
                        }
                    } else {
                        if (TextUtils.equals(selectedMonth, item.month)) {
                            selectedCharges.add(charge);
                        } else {
                            selectedCharges.clear();
                            selectedCharges.add(charge);
                        }
                        selectedMonth = item.month;
                    }
                    List<ChargeInstallmentItem> dayItems = monthDetails.get(item.month);
                    int chargeRows = 0;
                    for (ChargeInstallmentItem dayItem : dayItems) {
                        if (dayItem.charge != null) chargeRows++;
                    }
                    // Example: a month with three charge rows and two selected; tapping the third
                    // makes the size 3, equal to chargeRows, so the select-all icon turns on.
                    // Deselecting one then gives 2 against 3 and clears it.
                    selectedAllMonth = chargeRows == selectedCharges.size() ? item.month : null;
                    notifyDataSetChanged();
                    JZApp.getEBus().post(new InstallmentSelectedEvent(item.month, selectedCharges));
                }
            }
        });
        return vh;
    }

    /**
     * Linear scan by charge id; TextUtils.equals treats two null ids as equal.
     */
    private boolean isChargeSelected(InstallmentCharge charge) {
        for (InstallmentCharge innerCharge : selectedCharges) {
            if (TextUtils.equals(charge.getChargeId(), innerCharge.getChargeId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChargeInstallmentItem item = items.get(position);
        // Month rows need a monthAmounts entry here, since info is dereferenced without a check.
        if (getItemViewType(position) == TYPE_MONTH) {
            MonthViewHolder monthViewHolder = (MonthViewHolder) holder;
            Pair<String, String> info = monthAmounts.get(item.month);
            monthViewHolder.monthText.setText(info.first);
            monthViewHolder.moneyHintText.setText(info.second);
            boolean expand = expandedMonths.contains(item.month);
            // Bind sets the rotation directly, while a tap animates it; both use 180 degrees for
            // expanded and hide the divider under an open header.
            monthViewHolder.toggleIcon.setRotation(expand ? 180 : 0);
            monthViewHolder.monthDivider.setVisibility(expand ? View.GONE : View.VISIBLE);
        } else if (getItemViewType(position) == TYPE_SELECT_ALL) {
            SelectAllViewHolder selectAllViewHolder = (SelectAllViewHolder) holder;
            int iconRes = TextUtils.equals(item.month, selectedAllMonth) ? R.drawable.ic_multisel_sel : R.drawable.ic_multisel_nor;
            selectAllViewHolder.selectAllIcon.setImageResource(iconRes);
        } else if (getItemViewType(position) == TYPE_DATE) {
            DateViewHolder dateViewHolder = (DateViewHolder) holder;
            dateViewHolder.dateText.setText(item.date);
            int prePos = position - 1;
            if (prePos >= 0) {
                // The divider is hidden when the row above is the select-all row, marked by the
                // "selAll" value.
                boolean selAll = TextUtils.equals("selAll", items.get(prePos).selAll);
                dateViewHolder.dateDivider.setVisibility(selAll ? View.GONE : View.VISIBLE);
            }
        } else if (getItemViewType(position) == TYPE_CHARGE) {
            ChargeViewHolder chargeViewHolder = (ChargeViewHolder) holder;
            final InstallmentCharge charge = item.charge;
            chargeViewHolder.selectIcon.setImageResource(isChargeSelected(charge) ? R.drawable.ic_multisel_sel : R.drawable.ic_multisel_nor);
            chargeViewHolder.typeName.setText(charge.getBillName());
            chargeViewHolder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getBillIcon()).imageColor(charge.getBillColor()));
            chargeViewHolder.moneyText.setText(AppUtils.formatMoney(charge.getMoney()));
            chargeViewHolder.memoText.setText(charge.getMemo());
            // The picture marker depends on a non-null image URL, while the memo block and taller
            // layout depend on either the image URL or the memo being non-empty.
            chargeViewHolder.markPicture.setVisibility(charge.getImageUrl() != null ? View.VISIBLE : View.GONE);
            chargeViewHolder.markPictureLine.setVisibility(charge.getImageUrl() != null ? View.VISIBLE : View.GONE);
            boolean hasMemo = !(TextUtils.isEmpty(charge.getImageUrl()) && TextUtils.isEmpty(charge.getMemo()));
            chargeViewHolder.memoLayout.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chargeViewHolder.contentLayout.getLayoutParams();
            // Example: no memo and no image gives hasMemo false and a 55dp content area; either
            // one present gives 75dp.
            lp.height = AppUtils.dip2px(activity, hasMemo ? 75f : 55f);
            chargeViewHolder.contentLayout.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChargeInstallmentItem item = items.get(position);
        // Checks run in a fixed order, so a month flag wins over any other field; a row with none
        // of the fields set yields -1.
        return item.isMonth() ? TYPE_MONTH : item.selAll != null ? TYPE_SELECT_ALL : item.date != null ? TYPE_DATE : item.charge != null ? TYPE_CHARGE : -1;
    }

    /**
     * Header row with the month label, amount hint, an expand arrow rotated when open and a
     * divider shown only when collapsed.
     */
    static class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView monthText;
        TextView moneyHintText;
        JZImageView toggleIcon;
        View monthDivider;

        public MonthViewHolder(View itemView) {
            super(itemView);
            monthText = (TextView) itemView.findViewById(R.id.month);
            moneyHintText = (TextView) itemView.findViewById(R.id.money_hint);
            toggleIcon = (JZImageView) itemView.findViewById(R.id.toggle);
            monthDivider = itemView.findViewById(R.id.month_divider);
        }
    }

    static class SelectAllViewHolder extends RecyclerView.ViewHolder {
        ImageView selectAllIcon;

        public SelectAllViewHolder(View itemView) {
            super(itemView);
            selectAllIcon = (ImageView) itemView.findViewById(R.id.ic_sel_all);
        }
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        View dateDivider;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
            dateDivider = itemView.findViewById(R.id.date_divider);
        }
    }

    /**
     * Charge row holder; the select icon, the memo block and the content height are all reset on
     * each bind.
     */
    static class ChargeViewHolder extends RecyclerView.ViewHolder {
        ImageView selectIcon;
        LinearLayout contentLayout;
        JZImageView typeIcon;
        TextView typeName;
        TextView moneyText;
        LinearLayout memoLayout;
        JZImageView markPicture;
        TextView memoText;
        ImageView markPictureLine;

        public ChargeViewHolder(View itemView) {
            super(itemView);
            selectIcon = (ImageView) itemView.findViewById(R.id.ic_sel);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content_layout);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            memoLayout = (LinearLayout) itemView.findViewById(R.id.memo_layout);
            markPicture = (JZImageView) itemView.findViewById(R.id.mark_picture);
            markPictureLine = (ImageView) itemView.findViewById(R.id.mark_picture_line);
            memoText = (TextView) itemView.findViewById(R.id.memo);
        }
    }

}
