/*
 * Shows a list of installment repayments grouped under month headers, where each repayment can be
 * expanded to show its charges. Repayments passed to onRecordsLoaded go to the adapter, which
 * fetches every repayment's charges into a map and builds month header and repayment rows as a
 * flat list. Tapping a repayment's arrow splices that repayment's charge rows into the list or
 * takes them out, and DiffUtil animates the change. The rows list, the charges map and the set of
 * expanded repayment ids are shared by loading, binding and the click handlers. Titles of
 * repayment rows read the charges map, so that map must be filled before rows are bound.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChargeInstallmentFragment extends BaseInstallmentFragment {

    /**
     * Created in createAdapter and kept here so that onRecordsLoaded can push data into the same
     * adapter instance.
     */
    InstallmentAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter = new InstallmentAdapter(getActivity());
        return adapter;
    }

    @Override
    protected String getRecordType() {
        return "2";
    }

    @Override
    protected void onRecordsLoaded(List<CreditRepayment> records) {
        // Hands the whole list to the adapter, which clears its rows and rebuilds them from this
        // list.
        adapter.setRepayments(records);
    }

    /**
     * One row of the flat list. The constructor picks the row type from which arguments are
     * non-null. A charge row also carries its repayment, so collapsing can find it by repayment
     * id.
     */
    class ListItem {
        public static final int TYPE_MONTH = 0;
        public static final int TYPE_REPAYMENT = 1;
        public static final int TYPE_CHARGE = 2;
        /**
         * Random per instance, so DiffUtil treats a row as the same row only when it is the very
         * same object in both snapshots.
         */
        String stableId;

        String month;
        CreditRepayment repayment;
        InstallmentCharge charge;
        int type;

        public ListItem(String month, CreditRepayment repayment, InstallmentCharge charge) {
            stableId = UUID.randomUUID().toString();
            this.month = month;
            this.repayment = repayment;
            this.charge = charge;
            // If no pattern below matches, type keeps its default of 0, which equals TYPE_MONTH.
            if (month != null && repayment == null && charge == null)
                type = TYPE_MONTH;
            if (month == null && repayment != null && charge == null)
                type = TYPE_REPAYMENT;
            if (month == null && repayment != null && charge != null)
                type = TYPE_CHARGE;
        }

        public boolean isMonth() {
            return month != null && repayment == null && charge == null;
        }

        public boolean isRepayment() {
            return month == null && repayment != null && charge == null;
        }

        public boolean isCharge() {
            return month == null && repayment != null && charge != null;
        }
    }

    class MonthViewHolder extends RecyclerView.ViewHolder {

        TextView yearMonth;

        public MonthViewHolder(View itemView) {
            super(itemView);
            yearMonth = (TextView) itemView.findViewById(R.id.year_month);
        }
    }

    class RepaymentViewHolder extends RecyclerView.ViewHolder {

        View contentLayout;
        TextView monthType;
        TextView money;
        TextView time;
        TextView poundage;
        TextView date;
        JZImageView arrowIcon;
        View arrowLayout;
        View divider;

        public RepaymentViewHolder(View itemView) {
            super(itemView);
            contentLayout = itemView.findViewById(R.id.content_layout);
            monthType = (TextView) itemView.findViewById(R.id.month_type);
            money = (TextView) itemView.findViewById(R.id.money);
            time = (TextView) itemView.findViewById(R.id.time);
            poundage = (TextView) itemView.findViewById(R.id.poundage);
            date = (TextView) itemView.findViewById(R.id.date);
            arrowLayout = itemView.findViewById(R.id.arrow_layout);
            arrowIcon = (JZImageView) itemView.findViewById(R.id.ic_arrow);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    class ChargeViewHolder extends RecyclerView.ViewHolder {

        LinearLayout contentLayout;
        JZImageView typeIcon;
        TextView typeName;
        TextView money;
        LinearLayout memoLayout;
        JZImageView markPicture;
        View markPictureLine;
        TextView memo;

        public ChargeViewHolder(View view) {
            super(view);
            contentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
            typeIcon = (JZImageView) view.findViewById(R.id.type_icon);
            typeName = (TextView) view.findViewById(R.id.type_name);
            money = (TextView) view.findViewById(R.id.money);
            memoLayout = (LinearLayout) view.findViewById(R.id.memo_layout);
            markPicture = (JZImageView) view.findViewById(R.id.mark_picture);
            markPictureLine = view.findViewById(R.id.mark_picture_line);
            memo = (TextView) view.findViewById(R.id.memo);
        }
    }

    /**
     * Keeps the rows in `items`. `previousItems` holds the snapshot that DiffUtil compares against
     * when charge rows are inserted or removed.
     */
    class InstallmentAdapter extends RecyclerView.Adapter {
        /**
         * Adapter view types, mapped from ListItem.TYPE_MONTH, TYPE_REPAYMENT and TYPE_CHARGE (0,
         * 1, 2) in getItemViewType.
         */
        public static final int VIEW_TYPE_MONTH = 16;
        public static final int VIEW_TYPE_REPAYMENT = 32;
        public static final int VIEW_TYPE_CHARGE = 48;
        public static final int ACTION_EXPAND = 0;
        public static final int ACTION_COLLAPSE = 1;

        private Context context;
        /**
         * Month titles already given a header row, used to add each header only once per load.
         */
        private List<String> monthKeys;
        private List<ListItem> items;
        private List<ListItem> previousItems;

        /**
         * Charge lists keyed by repayment id. They are filled while loading and read for titles,
         * for expanding rows and for the detail screen.
         */
        Map<String, List<InstallmentCharge>> chargesByRepaymentId;
        /**
         * Ids of repayments whose charge rows are currently in the list. This set decides whether
         * an arrow tap expands or collapses.
         */
        Set<String> expandedRepaymentIds;


        public InstallmentAdapter(Context context) {
            previousItems = new LinkedList<>();
            items = new LinkedList<>();
            monthKeys = new ArrayList<>();
            chargesByRepaymentId = new HashMap<>();
            expandedRepaymentIds = new HashSet<>();
            this.context = context;
        }

        public void setRepayments(List<CreditRepayment> repayments) {
            // A null list leaves the current rows as they are, while an empty list clears them.
            if (repayments == null)
                return;
            monthKeys.clear();
            chargesByRepaymentId.clear();
            items.clear();
            // Empties the visible list right away. New rows are added silently in onNext and shown
            // by the notify in onComplete or onError.
            notifyDataSetChanged();
            Flowable.fromIterable(repayments).map(new Function<CreditRepayment, CreditRepayment>() {
                @Override
                public CreditRepayment apply(CreditRepayment repayment) throws Exception { //批量请求
                    // blockingGet waits for each request, so a repayment's charges are in the map
                    // before that repayment is emitted to onNext, where it becomes a row.
                    List<InstallmentCharge> charges = DataManager.getInstance().getInstallmentChargeService().getInstallmentCharges(getContext(),
                            JZApp.getCurrentUserId(),
                            recordActivity.getAccount().getFundId(),
                            repayment.getRepaymentId()).blockingGet();
                    chargesByRepaymentId.put(repayment.getRepaymentId(), charges);
                    return repayment;
                }
            }).compose(JZApp.workerFThreadChange())
                    .subscribe(new Subscriber<CreditRepayment>() {
                        @Override
                        public void onSubscribe(Subscription s) {
                            // Requests without limit, so every repayment flows through without
                            // backpressure.
                            s.request(Long.MAX_VALUE);
                        }

                        @Override
                        public void onNext(CreditRepayment repayment) {
                            String month = formatMonthTitle(repayment.getRepaymentMonth());
                            // A header is added only on a month's first occurrence. Rows therefore
                            // sit under their own header only when the input is ordered by month.
                            if (!monthKeys.contains(month)) { //如果月份没加到items中
                                items.add(new ListItem(month, null, null));
                                monthKeys.add(month);
                            }
                            items.add(new ListItem(null, repayment, null));
                        }

                        @Override
                        public void onError(Throwable t) {
                            new Logger().d("updateData failed->", t);
                            // Shows whatever rows were built before the failure.
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onComplete() {
                            notifyDataSetChanged();
                        }
                    });

        }

        private String formatMonthTitle(Date repaymentMonth) {
            // Builds the header text: the year and month, then the bill cycle's start and end as
            // MM.dd in parentheses. getBillCycle is computed twice, once for each end.
            return DateUtils.format(repaymentMonth, "yyyy年MM月").concat(" (")
                    .concat(DateUtils.format(getBillCycle(repaymentMonth)[0], "MM.dd")).concat("-")
                    .concat(DateUtils.format(getBillCycle(repaymentMonth)[1], "MM.dd")).concat(")");
        }

        public void updateCharges(List<InstallmentCharge> charges, int action, CreditRepayment repayment) {
            // Snapshot the list before mutating it so DiffUtil can compare the old rows with
            // the new ones.
            previousItems.clear();
            // Copies the rows as they are now, so that DiffUtil can compare the old list with the
            // new one.
            previousItems.addAll(items);
            // With null or empty charges nothing changes, the snapshot equals the list, and the
            // diff dispatches no updates.
            if (charges != null && !charges.isEmpty()) {
                // 展开时在该账单后插入它的流水，收起时移除该账单的流水
                int i = 0;
                for (Iterator<ListItem> it = items.iterator(); it.hasNext(); ) {
                    ListItem item = it.next();
                    i++;
                    // Matches both the repayment row and its charge rows, since every charge row
                    // carries the same repayment.
                    if (item.repayment != null && TextUtils.equals(item.repayment.getRepaymentId(), repayment.getRepaymentId())) {
                        if (item.isRepayment()) { //在原集合中找到要展开的repayment
                            if (action == ACTION_EXPAND) {
                                for (InstallmentCharge charge : charges) {
                                    // The loop breaks right after these insertions, so the
                                    // iterator is never advanced after the list was changed.
                                    items.add(i, new ListItem(null, repayment, charge));
                                    i++;
                                }
                                // Expanding stops at the repayment row. Collapsing continues
                                // through the whole list and removes every charge row of this
                                // repayment.
                                break;
                            }
                        } else
                            it.remove();
                    }
                }
            }
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return previousItems.size();
                }

                @Override
                public int getNewListSize() {
                    return items.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows kept from the snapshot match themselves by stableId, while new charge
                    // rows match nothing and become insertions.
                    return previousItems.get(oldItemPosition).stableId.equals(items.get(newItemPosition).stableId);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Unchanged rows are never rebound by the diff, which is why the arrow click
                    // sets its own icon directly.
                    return true;
                }
            }).dispatchUpdatesTo(this);
        }

        //获取本月账单的账单周期
        public Date[] getBillCycle(Date month) {
            CreditExtra creditExtra = recordActivity.getCredit();
            if (month != null && creditExtra != null) {
                int day = creditExtra.getBillDate();
                // Calendar.getInstance is lenient, so a bill day past the end of a short month
                // rolls into the following month.
                Calendar instance = Calendar.getInstance();
                DateUtils.resetTime(instance);
                instance.setTime(month);

                // Types 0 and 2 use the card's bill day; every other type uses the previous
                // calendar month.
                if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                    if (creditExtra.getBillDateInBill() == 1) { //账单日计入本期
                        // Example with bill day 15 counted in the cycle: the end is the 15th of
                        // this month and the start is the 16th of the previous month.
                        instance.set(Calendar.DAY_OF_MONTH, day); //本月的账单日
                        Date endDay = instance.getTime();
                        instance.add(Calendar.MONTH, -1);
                        instance.add(Calendar.DAY_OF_MONTH, 1); //上月账单日的后一天
                        Date openDay = instance.getTime();
                        return new Date[]{openDay, endDay};
                    } else { //账单日不计入本期
                        // Example with bill day 15 not counted: the end is the 14th of this month,
                        // and moving back a month and ahead a day gives the 15th of the previous
                        // month.
                        instance.set(Calendar.DAY_OF_MONTH, day);
                        instance.add(Calendar.DAY_OF_MONTH, -1);
                        Date endDay = instance.getTime();
                        instance.add(Calendar.MONTH, -1);
                        instance.add(Calendar.DAY_OF_MONTH, 1);
                        Date openDay = instance.getTime();
                        return new Date[]{openDay, endDay};
                    }
                } else {
                    // Moves back a month and sets day 1, giving the first of the previous month.
                    // It then moves ahead a month and back a day, giving the last day of the
                    // previous month, so the cycle is that whole month.
                    instance.add(Calendar.MONTH, -1);
                    instance.set(Calendar.DAY_OF_MONTH, 1);
                    Date openDay = instance.getTime();
                    instance.add(Calendar.MONTH, 1);
                    instance.add(Calendar.DAY_OF_MONTH, -1);
                    Date endDay = instance.getTime();
                    return new Date[]{openDay, endDay};
                }
            }
            return null;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            RecyclerView.ViewHolder holder;
            if (viewType == VIEW_TYPE_MONTH) {
                View root = inflater.inflate(R.layout.item_installment_record_year_month, parent, false);
                holder = new MonthViewHolder(root);
            } else if (viewType == VIEW_TYPE_REPAYMENT) {
                View root = inflater.inflate(R.layout.item_installment_record_data, parent, false);
                holder = new RepaymentViewHolder(root);
            } else {
                View root = inflater.inflate(R.layout.list_item_charge_installment, parent, false);
                holder = new ChargeViewHolder(root);
            }

            // Listeners are attached once per holder. They read the current position from the
            // holder on each click, because inserting or removing charge rows shifts the
            // positions.
            if (viewType == VIEW_TYPE_REPAYMENT) {
                RepaymentViewHolder viewHolder = (RepaymentViewHolder) holder;
                RecyclerView.ViewHolder boundHolder = holder;
                //查看分期记录
                viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = boundHolder.getAdapterPosition();
                        // Ignores clicks on a row that is no longer in the list, for which
                        // getAdapterPosition returns NO_POSITION (-1).
                        if (position >= 0 && position < items.size()) {
                            ListItem item = items.get(position);
                            String monthTitle = DateUtils.getDateFormat().format(item.repayment.getRepaymentMonth());
                            FundAccount fundAccount = recordActivity.getAccount();
                            CreditExtra creditExtra = recordActivity.getCredit();
                            CreditRepayment repayment = item.repayment;
                            // The cast needs the stored charge list to be an ArrayList to pass to
                            // the activity's intent factory.
                            ArrayList<InstallmentCharge> installmentCharges = (ArrayList<InstallmentCharge>) chargesByRepaymentId.get(repayment.getRepaymentId());
                            Intent intent = ChargeInstallmentActivity.createIntent(context, monthTitle, fundAccount, creditExtra, repayment, installmentCharges);
                            startActivity(intent);
                        }
                    }
                });
                viewHolder.arrowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = boundHolder.getAdapterPosition();
                        if (position >= 0 && position < items.size()) {
                            ListItem item = items.get(position);
                            CreditRepayment repayment = item.repayment;
                            String repaymentId = repayment.getRepaymentId();
                            List<InstallmentCharge> charges = chargesByRepaymentId.get(repaymentId);
                            // Looks at the set before updateCharges runs and changes the set only
                            // after the rows have been changed.
                            if (expandedRepaymentIds.contains(repayment.getRepaymentId())) { //该账单是展开状态
                                updateCharges(charges, ACTION_COLLAPSE, repayment);
                                expandedRepaymentIds.remove(repaymentId);
                                viewHolder.arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                            } else {
                                updateCharges(charges, ACTION_EXPAND, repayment);
                                expandedRepaymentIds.add(repaymentId);
                                viewHolder.arrowIcon.setImageResource(R.drawable.ic_arrow_up);
                                // Tracks expanding only; collapsing sends no event.
                                EventTracker.track(context, "trading_staging_record_details", "点“分期记录”——”交易分期“——”展开流水明细“ ");
                            }
                        }
                    }
                });
            }
            if (viewType == VIEW_TYPE_CHARGE) {
                RecyclerView.ViewHolder boundHolder = holder;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = boundHolder.getAdapterPosition();
                        if (position >= 0 && position < items.size()) {
                            ListItem item = items.get(position);
                            InstallmentCharge charge = item.charge;
                            // Opens the detail screen for this charge's id, with 1 as the second
                            // argument.
                            Intent intent = ChargeDetailActivity.newInstallmentIntent(context, charge.getChargeId(), 1);
                            startActivity(intent);
                        }
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            // Runs the same mapping as getItemViewType, so each holder is cast to the class that
            // onCreateViewHolder created for this type.
            int viewType = getItemViewType(position);
            //列表数据分类
            if (viewType == VIEW_TYPE_MONTH) {
                //根据不同的viewholder，绑定属性
                MonthViewHolder viewHolder = (MonthViewHolder) holder;
                viewHolder.yearMonth.setText(item.month);
            } else if (viewType == VIEW_TYPE_REPAYMENT) {
                RepaymentViewHolder viewHolder = (RepaymentViewHolder) holder;
                CreditRepayment repayment = item.repayment;
                // The title comes from the charges map, so the map needs a list for this
                // repayment, which setRepayments stores before adding the row.
                viewHolder.monthType.setText(buildRepaymentTitle(repayment));
                viewHolder.money.setText(AppUtils.formatMoneyGrouped(repayment.getRepaymentMoney()));
                viewHolder.time.setText(String.format("分%s期", repayment.getInstalmentCount()));
                // The total fee is the fee per period times the number of periods, for example
                // 12.5 × 6 gives 75.
                viewHolder.poundage.setText(String.format("手续费合计%s元", AppUtils.formatMoneyGrouped(repayment.getPoundage() * repayment.getInstalmentCount())));
                viewHolder.date.setText(DateUtils.formatDate(repayment.getApplyDate()));
                viewHolder.arrowLayout.setVisibility(View.VISIBLE);
                // Each bind resets the arrow to the down icon.
                viewHolder.arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                ChargeViewHolder viewHolder = (ChargeViewHolder) holder;
                InstallmentCharge charge = item.charge;
                viewHolder.typeName.setText(charge.getTypeName());
                viewHolder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().icon(charge.getTypeIcon()).color(charge.getTypeColor()));
                viewHolder.money.setText(AppUtils.formatMoneyGrouped(charge.getMoney()));
                viewHolder.memo.setText(charge.getMemo());

                // The picture and its separator line are hidden only when the image url is null.
                viewHolder.markPicture.setVisibility(charge.getImageUrl() == null ? View.GONE : View.VISIBLE);
                viewHolder.markPictureLine.setVisibility(charge.getImageUrl() == null ? View.GONE : View.VISIBLE);
                boolean isShowMemo = false;
                // The memo area is shown when there is an image url or a memo; the row is then
                // 75dp tall instead of 55dp.
                if (TextUtils.isEmpty(charge.getImageUrl()) && TextUtils.isEmpty(charge.getMemo())) {
                    isShowMemo = false;
                } else
                    isShowMemo = true;
                viewHolder.memoLayout.setVisibility(isShowMemo ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams layoutParams = viewHolder.contentLayout.getLayoutParams();
                layoutParams.height = AppUtils.dpToPx(activity, isShowMemo ? 75.0F : 55.0F);
                viewHolder.contentLayout.setLayoutParams(layoutParams);
            }
        }

        private String buildRepaymentTitle(CreditRepayment repayment) {
            List<InstallmentCharge> charges = chargesByRepaymentId.get(repayment.getRepaymentId());
            // Example: one charge named A gives "A交易分期", and three charges give "3笔交易分期".
            if (charges.size() == 1) {
                return charges.get(0).getTypeName().concat("交易分期");
            } else {
                return String.format("%s笔", charges.size()).concat("交易分期");
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = items.get(position);
            // Maps ListItem types 0, 1 and 2 to view types 16, 32 and 48. Any other type falls
            // through to the charge view.
            return item.type == ListItem.TYPE_MONTH ? VIEW_TYPE_MONTH :
                    (item.type == ListItem.TYPE_REPAYMENT ? VIEW_TYPE_REPAYMENT : VIEW_TYPE_CHARGE);
        }
    }

}
