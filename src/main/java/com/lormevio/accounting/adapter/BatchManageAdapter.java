/*
 * Builds a grouped, selectable list of charge records for batch management. setData sorts the
 * items into period groups and day groups, then flattens them into one list of period headers, day
 * headers and item rows that backs the RecyclerView. Tapping a period or day header toggles all of
 * its items, tapping an item toggles that item alone, and toggleSelectAll covers the whole list.
 * Every one of these paths updates the shared selectedIds set, refreshes the affected rows and
 * tells the listener whether all selectable items are chosen. Installment items are never added by
 * these paths; tapping one opens a dialog that can load its card data and start the installment
 * screen. setData must run before any selection call, since rows and totalCount come from it.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.IntRange;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fundAccount.ChargeInstallmentActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class BatchManageAdapter extends RecyclerView.Adapter {

    /**
     * View types. getItemViewType returns the stored type of each row, so these values also pick
     * the holder class in onCreateViewHolder.
     */
    private static final int TYPE_MONTH = 0;
    private static final int TYPE_DAY = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Period groups keyed by the month key that setData computes, in the order in which items
     * first reach each period.
     */
    private LinkedHashMap<String, MonthGroup> monthGroups = new LinkedHashMap<>();
    /**
     * Day groups keyed by the formatted day; each one remembers the key of its period so that rows
     * and toggles can match days to periods.
     */
    private LinkedHashMap<String, DayGroup> dayGroups = new LinkedHashMap<>();
    /**
     * Items of each day, in input order; the key order of this map decides the order of day
     * sections in rows.
     */
    private LinkedHashMap<String, List<ChargeItemData>> dayItems = new LinkedHashMap<>();
    /**
     * Charge ids of the selected items. setData replaces this set with a new one, so a view taken
     * earlier from getSelectedIds keeps showing the old set.
     */
    private Set<String> selectedIds = new HashSet<>();
    /**
     * Flat rows shown by the RecyclerView; adapter positions index straight into this list.
     */
    private List<ListRow> rows = new ArrayList<>();
    private SimpleDateFormat dayTitleFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    private SimpleDateFormat monthTitleFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private Context context;
    private SelectionListener listener;
    /**
     * Number of items that can be selected, or -1 when the last data held only installments; it is
     * compared with selectedIds.size() to decide whether all are selected.
     */
    private int totalCount = 0;

    public interface SelectionListener {
        void onSelectionChanged(boolean allSelected);
    }

    /**
     * listener may be null; every place that calls it checks for null first.
     */
    public BatchManageAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Rebuilds every group and row from data and keeps only the selected ids that are still
     * present. dueDate sets the first day of each period: 1 groups by calendar month, and any
     * other value groups by a cycle starting on that day. The range 1 to 28 means every month has
     * that day, so setting it never rolls over into the next month.
     */
    public void setData(List<ChargeItemData> data, @IntRange(from = 1, to = 28) int dueDate) {
        dayItems.clear();
        monthGroups.clear();
        dayGroups.clear();
        Calendar tempCal = Calendar.getInstance();
        DateFormat dateFormat = DateUtils.getDayFormat();
        for (ChargeItemData item : data) {
            Date date = item.getDate();
            String dayKey = dateFormat.format(date);
            MonthGroup monthGroup;
            // With dueDate 1 the period is the calendar month. The first seven characters of the
            // day key serve as the month key, and endDate stays null, which makes bindMonthHolder
            // show a month title instead of a date range.
            if (dueDate == 1) {
                String monthKey = dayKey.substring(0, 7);
                monthGroup = monthGroups.get(monthKey);
                if (monthGroup == null) {
                    monthGroup = new MonthGroup(monthKey, item.getDate(), null);
                    monthGroups.put(monthKey, monthGroup);
                }
            } else {
                tempCal.setTime(date);
                int dayOfMonth = tempCal.get(Calendar.DAY_OF_MONTH);
                // Example with dueDate 15: an item on day 10 comes before the due day, so its
                // period starts on day 15 of the previous month; an item on day 20 belongs to the
                // period starting on day 15 of its own month.
                if (dayOfMonth < dueDate) {
                    // 本期编号时间需要向前推前一个月
                    tempCal.set(Calendar.DAY_OF_MONTH, dueDate);
                    tempCal.add(Calendar.MONTH, -1);
                } else {
                    tempCal.set(Calendar.DAY_OF_MONTH, dueDate);
                }
                // The key is formatted from the period start, so every item in the same cycle gets
                // the same key.
                String monthKey = DateUtils.getMonthFormat().format(tempCal.getTime());
                monthGroup = monthGroups.get(monthKey);
                if (monthGroup == null) {
                    Date startDate = tempCal.getTime();
                    // The end is the start plus one month minus one day, so a cycle starting on
                    // day 15 ends on day 14 of the next month. tempCal is reset from each item's
                    // date on the next pass, so moving it here affects only this item.
                    tempCal.add(Calendar.MONTH, 1);
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    Date endDate = tempCal.getTime();
                    monthGroup = new MonthGroup(monthKey, startDate, endDate);
                    monthGroups.put(monthKey, monthGroup);
                }
            }
            DayGroup dayGroup = dayGroups.get(dayKey);
            if (dayGroup == null) {
                dayGroup = new DayGroup(dayKey, item.getDate(), monthGroup.key);
                dayGroups.put(dayKey, dayGroup);
            }
            List<ChargeItemData> chargeItems = dayItems.get(dayKey);
            if (chargeItems == null) {
                chargeItems = new ArrayList<>();
                dayItems.put(dayKey, chargeItems);
            }
            // Bill type 0 adds to positiveTotal and any other type adds to negativeTotal; the day
            // row later shows positive minus negative.
            if (item.getBillType() == 0) {
                monthGroup.positiveTotal += item.getMoney();
                dayGroup.positiveTotal += item.getMoney();
            } else {
                monthGroup.negativeTotal += item.getMoney();
                dayGroup.negativeTotal += item.getMoney();
            }
            chargeItems.add(item);
        }

        // Filled with ids that are both selected and still present in the new data, so selections
        // of removed items are dropped.
        Set<String> tempSelectedIds = new HashSet<>(selectedIds.size());
        int selectableCount = 0;
        rows.clear();
        String currentMonthKey = null;
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String key = entry.getKey();
            DayGroup dayGroup = dayGroups.get(key);
            List<ChargeItemData> items = entry.getValue();
            // A period header is added each time the period differs from that of the previous day
            // section; days are visited in the order they first appeared in data.
            if (!TextUtils.equals(currentMonthKey, dayGroup.monthKey)) {
                rows.add(new ListRow(TYPE_MONTH, monthGroups.get(dayGroup.monthKey)));
            }
            rows.add(new ListRow(TYPE_DAY, dayGroups.get(key)));
            for (ChargeItemData item : items) {
                rows.add(new ListRow(TYPE_ITEM, item));
                // Only non-installment items count toward totalCount, matching what the group and
                // select-all toggles can add.
                if (!item.isInstallment()) {
                    selectableCount++;
                }
                // 更新 selectedIds
                if (selectedIds.contains(item.getChargeId())) {
                    tempSelectedIds.add(item.getChargeId());
                }
            }
            currentMonthKey = dayGroup.monthKey;
        }
        selectedIds = tempSelectedIds;
        // totalCount excludes installment items, which can never be selected through the group or
        // select-all actions. "All selected" is decided by comparing the size of selectedIds
        // against this count; a list of installments only has nothing to select and is never all
        // selected.
        totalCount = selectableCount == 0 && !data.isEmpty() ? -1 : selectableCount;
        // A full refresh is used because the row list may change in both length and order.
        notifyDataSetChanged();
    }

    /**
     * Each holder gets one click listener when it is created. The listener reads the holder's
     * position at click time, so a recycled holder acts on the row it shows now.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        if (viewType == TYPE_MONTH) {
            holder = new MonthViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.list_fund_batch_manage_month, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    // getAdapterPosition returns a negative value while the holder is being
                    // removed or a layout is pending. The bounds and type checks drop such clicks
                    // instead of casting the wrong row data.
                    if (adapterPosition < 0 || adapterPosition >= rows.size() ||
                            rows.get(adapterPosition).type != TYPE_MONTH) {
                        return;
                    }
                    MonthGroup monthGroup = (MonthGroup) rows.get(adapterPosition).data;
                    toggleMonthSelection(adapterPosition, monthGroup);
                }
            });
        } else if (viewType == TYPE_DAY) {
            holder = new DayViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.list_fund_batch_manage_day, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition < 0 || adapterPosition >= rows.size() ||
                            rows.get(adapterPosition).type != TYPE_DAY) {
                        return;
                    }
                    DayGroup dayGroup = (DayGroup) rows.get(adapterPosition).data;
                    toggleDaySelection(adapterPosition, dayGroup);
                }
            });
        } else {
            holder = new ItemViewHolder(
                    LayoutInflater.from(context).inflate(R.layout.list_fund_batch_manage_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition < 0 || adapterPosition >= rows.size() ||
                            rows.get(adapterPosition).type != TYPE_ITEM) {
                        return;
                    }
                    ChargeItemData itemData = (ChargeItemData) rows.get(adapterPosition).data;
                    // Installment items are never toggled; the tap shows a dialog instead.
                    if (itemData.isInstallment()) {
                        showInstallmentBlockedDialog(itemData);
                        return;
                    }
                    toggleItemSelection(adapterPosition, itemData);
                }
            });
        }
        return holder;
    }

    /**
     * 分期流水不允许迁移或删除，提示用户并引导去分期管理页删除分期
     */
    private void showInstallmentBlockedDialog(final ChargeItemData itemData) {
        // The dialog opens on the top activity from BaseActivity, not on the adapter's context,
        // and its message includes the item's type name.
        new ConfirmDialog(BaseActivity.getTopActivity())
                .setMessage(String.format(
                        "\u201c%s\u201d\u5df2\u8fdb\u884c\u4ea4\u6613\u5206\u671f\uff0c\u4e0d\u53ef\u8fc1\u79fb\u6216\u5220\u9664\uff0c\u8bf7\u5148\u5220\u9664\u6b64\u5206\u671f\u518d\u8fc1\u79fb\u6216\u5220\u9664\u6d41\u6c34\u3002",
                        itemData.getTypeName()))
                .setOkButton("去删除分期", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openInstallmentActivity(itemData);
                        dialog.dismiss();
                    }
                })
                .setCancelButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 跳转到信用卡分期管理页
     */
    private void openInstallmentActivity(final ChargeItemData itemData) {
        // The chain fails with NoSuchElementException when the charge, the card extra or the
        // repayment is missing. The subscribe call passes an error consumer for that case.
        final DataManager dataManager = DataManager.getInstance();
        dataManager.getChargeRepository().getChargeDetail(context,
                // 根据 chargeId 获取 UserCharge
                itemData.getChargeId())
                .flatMap(new Function<Optional<UserCharge>, SingleSource<Intent>>() {
                    @Override
                    public SingleSource<Intent> apply(Optional<UserCharge> charge) throws Exception {
                        UserCharge userCharge = charge.orNull();
                        if (userCharge == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        FundAccount fundAccount = userCharge.getFundAccount();
                        // 获取信用卡信息
                        CreditExtra creditExtra = dataManager.getCreditExtraService()
                                .getCreditByFundId(context, fundAccount.getFundId())
                                .blockingGet().orNull();
                        // 获取信用卡账单
                        CreditRepayment repayment = dataManager.getCreditRepaymentService()
                                .getRepaymentByChargeId(context, userCharge.getChargeId())
                                .blockingGet().orNull();
                        if (creditExtra == null || repayment == null) {
                            throw new NoSuchElementException("No value present");
                        }
                        // 获取账单分期流水
                        List<InstallmentCharge> installmentCharges =
                                dataManager.getInstallmentChargeService()
                                        .getInstallmentCharges(context, JZApp.getCurrentUserId(),
                                                fundAccount.getFundId(), repayment.getRepaymentId())
                                        .blockingGet();
                        // The repayment month, formatted with the month format, goes to the
                        // installment screen together with the account, the card data, the
                        // repayment and its installment charges.
                        String month = DateUtils.getMonthFormat().format(repayment.getRepaymentMonth());
                        Intent intent = ChargeInstallmentActivity.createIntent(context, month,
                                fundAccount, creditExtra, repayment, (ArrayList<InstallmentCharge>) installmentCharges);
                        return Single.just(intent);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) throws Exception {
                        context.startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors, including the NoSuchElementException thrown above, only print a
                        // stack trace; the user sees no message.
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Returns a read-only view of the current set; callers cannot change the selection through it.
     */
    public Set<String> getSelectedIds() {
        return Collections.unmodifiableSet(selectedIds);
    }

    /**
     * Switches between selecting every non-installment item and clearing all of them. The finally
     * block reports the new state to the listener after the rows are refreshed. With totalCount at
     * -1 the sizes never match, so every call takes the select branch.
     */
    public void toggleSelectAll() {
        try {
            // Select-all reaches totalCount, which does not count installments, and the next call
            // clears everything.
            if (selectedIds.size() == totalCount) {
                selectedIds.clear();
                notifyItemRangeChanged(0, rows.size());
            } else {
                // Set when at least one installment item is skipped, so the user is told why not
                // every row shows as selected.
                boolean hasBlocked = false;
                for (ListRow row : rows) {
                    if (row.type == TYPE_ITEM) {
                        ChargeItemData data = (ChargeItemData) row.data;
                        if (data.isInstallment()) {
                            hasBlocked = true;
                        } else {
                            selectedIds.add(data.getChargeId());
                        }
                    }
                }
                if (hasBlocked) {
                    ToastUtil.makeText(context, "已选中流水包含交易分期流水，不可迁移或删除，请先删除分期再迁移或删除流水", Toast.LENGTH_SHORT).show();
                }
                notifyItemRangeChanged(0, rows.size());
            }
        } finally {
            if (listener != null) {
                listener.onSelectionChanged(selectedIds.size() == totalCount);
            }
        }
    }

    /**
     * Toggles every item of the period whose header sits at atIndex, then refreshes the header and
     * the rows after it that belong to the period.
     */
    private void toggleMonthSelection(int atIndex, MonthGroup monthGroup) {
        // Step 1: 判断是选中还是取消选中操作
        // Deselect only when the month has selectable items and every one of them is selected.
        boolean desel = false;
        outer:
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String key = entry.getKey();
            DayGroup dayGroup = dayGroups.get(key);
            if (!TextUtils.equals(dayGroup.monthKey, monthGroup.key)) {
                continue;
            }
            // Example: in a period with selectable items A and B where only A is selected, this
            // loop ends with desel false, so step 2 selects B; if both were selected, desel ends
            // true and both are removed. A period that holds only installments leaves desel false.
            for (ChargeItemData data : entry.getValue()) {
                if (!data.isInstallment()) {
                    desel = selectedIds.contains(data.getChargeId());
                    if (!desel) {
                        break outer;
                    }
                }
            }
        }

        // Step 2: 选中和取消选中整月的数据
        boolean hasBlocked = false;
        int count = 0;
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String key = entry.getKey();
            DayGroup dayGroup = dayGroups.get(key);
            if (!TextUtils.equals(dayGroup.monthKey, monthGroup.key)) {
                continue;
            }
            List<ChargeItemData> items = entry.getValue();
            for (ChargeItemData data : items) {
                if (desel) {
                    // Deselecting also removes installment ids, which never enter the set, so only
                    // selectable items change.
                    selectedIds.remove(data.getChargeId());
                } else {
                    if (data.isInstallment()) {
                        // 忽略交易分期流水
                        hasBlocked = true;
                    } else {
                        selectedIds.add(data.getChargeId());
                    }
                }
            }
            // Each day adds its item rows plus its day header, and the +1 below covers the period
            // header itself. For example, two days with 3 and 2 items refresh 1 + (4 + 3) = 8
            // rows.
            count += items.size() + 1;
        }

        if (hasBlocked) {
            ToastUtil.makeText(context, "已选中流水包含交易分期流水，不可迁移或删除，请先删除分期再迁移或删除流水", Toast.LENGTH_SHORT).show();
        }

        notifyItemRangeChanged(atIndex, count + 1);

        if (listener != null) {
            listener.onSelectionChanged(selectedIds.size() == totalCount);
        }
    }

    /**
     * Same two steps as the period toggle, limited to the items of one day; the refreshed range is
     * the day header plus its item rows.
     */
    private void toggleDaySelection(int atIndex, DayGroup dayGroup) {
        List<ChargeItemData> items = dayItems.get(dayGroup.key);
        // Same rule as the month toggle: deselect only when every selectable item of the day is selected.
        boolean desel = false;
        for (ChargeItemData data : items) {
            if (!data.isInstallment()) {
                desel = selectedIds.contains(data.getChargeId());
                if (!desel) {
                    break;
                }
            }
        }
        boolean hasBlocked = false;
        for (ChargeItemData data : items) {
            if (desel) {
                selectedIds.remove(data.getChargeId());
            } else {
                if (data.isInstallment()) {
                    // 忽略交易分期流水
                    hasBlocked = true;
                } else {
                    selectedIds.add(data.getChargeId());
                }
            }
        }

        if (hasBlocked) {
            ToastUtil.makeText(context, "已选中流水包含交易分期流水，不可迁移或删除，请先删除分期再迁移或删除流水", Toast.LENGTH_SHORT).show();
        }

        notifyItemRangeChanged(atIndex, items.size() + 1);

        if (listener != null) {
            listener.onSelectionChanged(selectedIds.size() == totalCount);
        }
    }

    /**
     * Reached only for non-installment items, because the click handler returns before this call
     * for installments; it flips one id and refreshes just that row.
     */
    private void toggleItemSelection(int atIndex, ChargeItemData data) {
        if (selectedIds.contains(data.getChargeId())) {
            selectedIds.remove(data.getChargeId());
        } else {
            selectedIds.add(data.getChargeId());
        }
        notifyItemChanged(atIndex);
        if (listener != null) {
            listener.onSelectionChanged(selectedIds.size() == totalCount);
        }
    }

    /**
     * Dispatches on the holder's view type; the row's data is cast to the group or item class that
     * matches that type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = holder.getItemViewType();
        if (type == TYPE_MONTH) {
            bindMonthHolder((MonthViewHolder) holder, position, (MonthGroup) rows.get(position).data);
        } else if (type == TYPE_DAY) {
            bindDayHolder((DayViewHolder) holder, position, (DayGroup) rows.get(position).data);
        } else {
            bindItemHolder((ItemViewHolder) holder, position, (ChargeItemData) rows.get(position).data);
        }

    }

    /**
     * A null endDate marks a calendar-month period and shows a month title; otherwise the cycle's
     * start and end dates are shown as a range.
     */
    private void bindMonthHolder(MonthViewHolder holder, int position, MonthGroup monthGroup) {
        if (monthGroup.endDate == null) {
            holder.monthText.setText(monthTitleFormat.format(monthGroup.startDate));
        } else {
            holder.monthText.setText(String.format(Locale.getDefault(), "%s-%s",
                    dateFormat.format(monthGroup.startDate),
                    dateFormat.format(monthGroup.endDate)));
        }
    }

    private void bindDayHolder(DayViewHolder holder, int position, DayGroup dayGroup) {
        // The spacing above a day header is hidden when the header directly follows its period
        // header, and shown between consecutive days.
        boolean showDayPadding = !(position > 0 && rows.get(position - 1).type == TYPE_MONTH);
        holder.dayPadding.setVisibility(showDayPadding ? View.VISIBLE : View.GONE);
        holder.dayText.setText(dayTitleFormat.format(dayGroup.date));
        holder.dayMoney.setText(AppUtils.formatMoney(dayGroup.positiveTotal - dayGroup.negativeTotal));
    }

    private void bindItemHolder(ItemViewHolder holder, int position, ChargeItemData itemData) {
        // The check icon reflects selectedIds, so each toggle only has to refresh the affected
        // rows.
        boolean selected = selectedIds.contains(itemData.getChargeId());
        holder.checkIcon.setImageResource(selected ?
                R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        // A divider is drawn under the last item of a day, that is, when the next row is a header;
        // the very last row gets none.
        boolean showDivider = position < rows.size() - 1 && rows.get(position + 1).type != TYPE_ITEM;
        holder.bottomDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        holder.typeIcon.setImageState(new JZImageView.ImageState()
                .setImageName(itemData.getTypeIcon())
                .setImageColor(itemData.getTypeColor())
                .setBorderColor(itemData.getTypeColor()));
        holder.typeName.setText(itemData.getTypeName());
        // 显示交易分期图标
        holder.installmentIcon.setVisibility(itemData.isInstallment() ? View.VISIBLE : View.GONE);
        final double money;
        // Items with bill type 0 show a positive amount and all others a negated one, matching the
        // signs used in the day totals.
        if (itemData.getBillType() == 0) {
            money = itemData.getMoney();
        } else {
            money = -itemData.getMoney();
        }
        holder.money.setText(AppUtils.formatMoney(money));
        boolean hasMarkPicture = !TextUtils.isEmpty(itemData.getImageUrl());
        boolean hasAccountMemo = !TextUtils.isEmpty(itemData.getMemo());
        if (hasMarkPicture) {

            holder.markPicture.setVisibility(View.VISIBLE);
            // The separator between the picture mark and the memo shows only when both exist.
            holder.markPictureLine.setVisibility(hasAccountMemo ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }
        if (!hasAccountMemo) {
            // Without a memo, the memo view is INVISIBLE when a picture is shown, which keeps its
            // space, and GONE otherwise.
            holder.accountMemo.setVisibility(hasMarkPicture ? View.INVISIBLE : View.GONE);
        } else {
            holder.accountMemo.setVisibility(View.VISIBLE);
            // With a picture the memo gets an 8 dp left margin; without one the margin is 0.
            holder.accountMemo.setText(itemData.getMemo());
            ((ViewGroup.MarginLayoutParams) holder.accountMemo.getLayoutParams()).leftMargin =
                    hasMarkPicture ? AppUtils.dip2px(context, 8.0F) : 0;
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

    private static class MonthViewHolder extends RecyclerView.ViewHolder {
        final TextView monthText;

        MonthViewHolder(View itemView) {
            super(itemView);
            monthText = itemView.findViewById(R.id.month_text);
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        final View dayPadding;
        final TextView dayText;
        final TextView dayMoney;

        DayViewHolder(View itemView) {
            super(itemView);
            dayPadding = itemView.findViewById(R.id.day_padding);
            dayText = itemView.findViewById(R.id.day_text);
            dayMoney = itemView.findViewById(R.id.day_money);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        final JZImageView checkIcon;
        final JZImageView typeIcon;
        final TextView typeName;
        final TextView money;
        final TextView accountMemo;
        final View markPicture;
        final View markPictureLine;
        final View bottomDivider;
        final View installmentIcon;

        ItemViewHolder(View itemView) {
            super(itemView);
            checkIcon = itemView.findViewById(R.id.ic_check);
            typeIcon = itemView.findViewById(R.id.type_icon);
            typeName = itemView.findViewById(R.id.type_name);
            money = itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            accountMemo = itemView.findViewById(R.id.account_memo);
            bottomDivider = itemView.findViewById(R.id.bottom_div);
            installmentIcon = itemView.findViewById(R.id.icon_installment);
        }
    }

    // 月份分组
    private static class MonthGroup {
        /**
         * For calendar months the key is the seven-character prefix of the day key and endDate is
         * null; for cycles the key is formatted from the cycle start.
         */
        final String key;
        final Date startDate;
        final Date endDate;
        /**
         * Running sums for bill type 0 and for all other bill types, filled by setData.
         */
        double positiveTotal;
        double negativeTotal;

        MonthGroup(String key, Date startDate, Date endDate) {
            this.key = key;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    // 日期分组
    private static class DayGroup {
        final String key;
        final Date date;
        /**
         * Key of the period this day belongs to; rows and toggles compare it with MonthGroup.key.
         */
        final String monthKey;
        double positiveTotal;
        double negativeTotal;

        DayGroup(String key, Date date, String monthKey) {
            this.key = key;
            this.date = date;
            this.monthKey = monthKey;
        }
    }

    /**
     * One entry of rows; data is a MonthGroup, DayGroup or ChargeItemData according to type.
     */
    private static class ListRow {
        final int type;
        final Object data;

        ListRow(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }
}
