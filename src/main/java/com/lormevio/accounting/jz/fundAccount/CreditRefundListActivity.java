/*
 * Shows a credit account's repayments grouped by bill month, as an expandable list whose group
 * rows carry a status, a total and a record count. onCreate reads the CreditExtra and FundAccount
 * from the intent, wires the list's click handlers, then runs loadRefundMonths. That method merges
 * the month statistics with the months that have repayments, builds one RefundMonth per month with
 * repayments, and binds the groups plus a Date-keyed map of child repayments to RefundListAdapter.
 * A single-repayment group opens its charge directly; a group with several expands into children
 * that each open their charge.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreditRefundListActivity extends BaseActivity{

    /**
     * Extra keys written by newIntent and read back in readIntentExtras; both values travel as
     * parcelables.
     */
    public static final String KEY_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String KEY_ACCOUNT = "PARAM_ACCOUNT";
    /**
     * Credit settings whose bill day and type drive the month keys and the bill-date check;
     * assigned once from the intent.
     */
    private CreditExtra creditExtra;
    /**
     * Account whose fund id scopes every repayment query and the charge lookup.
     */
    private FundAccount account;

    /**
     * Created in initViews before loading starts, and filled only when a load completes with at
     * least one month.
     */
    private RefundListAdapter adapter;

    DataManager dataManager = DataManager.getInstance();

    /**
     * Builds the launch intent; both values are needed, since readIntentExtras finishes the
     * activity when either is missing.
     */
    public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount account) {
        Intent intent = new Intent(context, CreditRefundListActivity.class);
        intent.putExtra(KEY_CREDIT_EXTRA, creditExtra);
        intent.putExtra(KEY_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_list);

        // Order matters: loadRefundMonths reads creditExtra and account, so the extras come first,
        // and initViews must create the adapter before the load completes.
        readIntentExtras(getIntent());
        initViews();
        loadRefundMonths();

        // Any account change closes this screen rather than reloading it; other bus events are
        // ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangedEvent) {
                    finish();
                }
            }
        }));
    }

    /**
     * When either parcelable is null it shows a data-error toast and calls finish.
     */
    private void readIntentExtras(Intent intent) {
        creditExtra = intent.getParcelableExtra(KEY_CREDIT_EXTRA);
        account = intent.getParcelableExtra(KEY_ACCOUNT);
        if (creditExtra == null || account == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ExpandableListView listView = findViewById(R.id.refund_list);
        adapter = new RefundListAdapter(this);
        listView.setAdapter(adapter);

        // Group clicks split on whether the month holds one repayment or several, which
        // RefundMonth.repayment encodes by being set only for a single repayment.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                RefundMonth refundMonth = adapter.getGroups().get(i);
                // Several repayments: returning false lets ExpandableListView expand or collapse
                // the group itself, so this branch only animates the arrow.
                if (refundMonth.repayment == null) {
                    final ImageView arrow = (ImageView) view.findViewById(R.id.expand_arrow);
                    // The listener runs before the expansion state changes, so a collapsed group
                    // is about to open: its arrow turns to 180 degrees after a 50 ms delay, while
                    // an open group's arrow returns to 0 at once.
                    if (!listView.isGroupExpanded(i)) {
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                arrow.animate().rotation(180f).setDuration(50).start();
                            }
                        }, 50);
                    } else {
                        arrow.animate().rotation(0f).setDuration(50).start();
                    }
                    return false;
                } else {
                    // Returning true consumes the click, so no expansion is attempted for a single
                    // repayment and its charge opens instead.
                    openRefundDetail(refundMonth.repayment);
                    return true;
                }
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                RefundMonth refundMonth = adapter.getGroups().get(i);
                // Children are looked up by the group's month Date. This is the same key stored
                // from pair.first.month.
                CreditRepayment repayment = adapter.getChildMap().get(refundMonth.month).get(i1);
                openRefundDetail(repayment);

                return true;
            }
        });
    }

    /**
     * Resolves the charge tied to a repayment within this account, then opens CreditRefundActivity
     * on that charge id.
     */
    private void openRefundDetail(CreditRepayment repayment) {
        addDisposable(dataManager.getCreditRepaymentService().getRepaymentCharge(asContext(), account.getFundId(),
                repayment.getRepaymentId())
                .map(new Function<Optional<UserCharge>, UserCharge>() {
                    @Override
                    public UserCharge apply(Optional<UserCharge> userChargeOptional) throws Exception {
                        // An empty result becomes NoDataException so it reaches the same error
                        // consumer as a failed query, which toasts a read failure and logs.
                        if (userChargeOptional.isPresent()) {
                            return userChargeOptional.get();
                        } else {
                            throw new NoDataException();
                        }
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<UserCharge>() {
                    @Override
                    public void accept(UserCharge userCharge) throws Exception {
                        // The second argument to createIntent is null; the account and the charge
                        // id identify what to open.
                        CreditRefundListActivity.this.startActivity(
                                CreditRefundActivity.createIntent(
                                        CreditRefundListActivity.this.asContext(), null, account, userCharge.getChargeId()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        logger.d("getRepaymentCharge failed->", throwable);
                    }
                }));
    }

    /**
     * Works in three stages: gather and sort the months, turn each month into a RefundMonth plus
     * its repayments, then collect every result and bind the adapter once the stream completes.
     * The repayment queries use blockingGet, so they hold the thread that runs each flatMap stage.
     */
    private void loadRefundMonths() {

        final Context context = asContext();
        final String userId = JZApp.getCurrentUserId();
        dataManager.getBillDataSource().getCreditMonthStatistics(context, creditExtra,
                null)
        .toObservable()
        .flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
            @Override
            public ObservableSource<MonthTotalData> apply(List<MonthTotalData> monthTotalDatas) throws Exception {
                // Every repayment of this user and account is loaded to find months that have
                // repayments but no statistics entry.
                List<CreditRepayment> repayments = dataManager.getCreditRepaymentService().getAllRepayments(context,
                        userId, account.getFundId()).blockingGet();
                //把有还款的月份找出来
                Set<String> months = new LinkedHashSet<>();
                Calendar calendar = DateUtils.newCalendar();
                for (CreditRepayment repayment : repayments) {
                    // Each repayment month is moved to the bill day and formatted, and the
                    // resulting string is matched against getMonth() values with contains(), so
                    // both sides must come out in the same format to match.
                    calendar.setTime(repayment.getRepaymentMonth());
                    calendar.set(Calendar.DATE, creditExtra.getBillDate());
                    months.add(DateUtils.formatDate(calendar.getTime()));
                }

                List<String> monthTotals = new ArrayList<>(monthTotalDatas.size());
                for (MonthTotalData totalData : monthTotalDatas) {
                    monthTotals.add(totalData.getMonth());
                }

                // A month with repayments but no statistics gets an empty MonthTotalData, so it
                // can still produce a group row; the statistics list is extended in place.
                for (String repaymentMonth : months) {
                    if (!monthTotals.contains(repaymentMonth)) {
                        monthTotalDatas.add(new MonthTotalData(repaymentMonth));
                    }
                }

                //按月份从新到旧排序
                Collections.sort(monthTotalDatas, new Comparator<MonthTotalData>() {
                    @Override
                    public int compare(MonthTotalData o1, MonthTotalData o2) {
                        return compareMonths(o1, o2);
                    }

                    public int compareMonths(MonthTotalData o1, MonthTotalData o2) {
                        Date date1 = DateUtils.parseDate(o1.getMonth());
                        Date date2 = DateUtils.parseDate(o2.getMonth());

                        // Swapping the operands gives descending order, newest month first; both
                        // strings are parsed with parseDate's default pattern.
                        return date2.compareTo(date1);
                    }
                });

                // Emits the months one by one so the next stage handles each separately.
                return Observable.fromIterable(monthTotalDatas);
            }
        })
        .flatMap(new Function<MonthTotalData, ObservableSource<Pair<RefundMonth, List<CreditRepayment>>>>() {
            @Override
            public ObservableSource<Pair<RefundMonth, List<CreditRepayment>>> apply(MonthTotalData monthTotalData) throws Exception {
                RefundMonth refundMonth = null;

                // Parsed with "yyyy-MM" for the repayment queries; the group's own month Date is
                // parsed later with the default pattern.
                Date month = DateUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM");
                List<CreditRepayment> repaids = dataManager.getCreditRepaymentService().getRepaymentsInMonth(context, userId,
                        account.getFundId(), month).blockingGet();

                // Each repayment made within this calendar month is subtracted from the month's
                // income before the outstanding balance is taken.
                if (repaids != null && !repaids.isEmpty()) {
                    for (CreditRepayment repayment : repaids) {
                        monthTotalData.income -= repayment.getRepaymentMoney();
                    }
                }

                // Repayments attributed to this bill month, as opposed to those made during it;
                // these decide the status, count and total.
                List<CreditRepayment> repayments = dataManager.getCreditRepaymentService().getRepaymentsOfBillMonth(context,
                        userId, account.getFundId(), month).blockingGet();

                // Outstanding amount rounded to two places; for example expense 500 against
                // adjusted income 0 gives 500.
                double diff = AppUtils.roundDouble(2, Math.abs(monthTotalData.expense - monthTotalData.income));

                double total = 0;
                // A month with no bill-month repayments leaves refundMonth null, and the
                // subscriber skips that pair.
                if (repayments.size() > 0) {
                    refundMonth = new RefundMonth();
                    // The status is rewritten on every pass, so the last repayment decides it with
                    // the full running total. With diff 500 and repayments 200 then 300, the first
                    // pass gives partial repayment and the second, reaching 500, gives paid off,
                    // unless the last repayment's bill day has not passed, which gives not yet
                    // billed.
                    for (CreditRepayment repayment : repayments) {
                        total += repayment.getRepaymentMoney();
                        if (AppUtils.roundDouble(2, total) < diff) {
                            if (!isBillDatePassed(repayment.getRepaymentMonth())) {
                                refundMonth.setStatus("未出账单");
                            } else {
                                refundMonth.setStatus("部分还款");
                            }
                        } else {
                            if (!isBillDatePassed(repayment.getRepaymentMonth())) {
                                refundMonth.setStatus("未出账单");
                            } else {
                                refundMonth.setStatus("全部还清");
                            }
                        }
                    }
                    // A repayment is kept only when there is exactly one; null marks a group with
                    // several, which the click handler and getGroupView treat as expandable.
                    refundMonth.setRepayment(repayments.size() == 1 ? repayments.get(0) : null);
                    // This Date object is both the group's month and, in onNext, the key of its
                    // child list.
                    refundMonth.setMonth(DateUtils.parseDate(monthTotalData.getMonth()));
                    refundMonth.setCount(repayments.size());
                    refundMonth.setMoney(total);

                    // Children are shown in the reverse of the order the service returned.
                    Collections.reverse(repayments);
                }

                return Observable.just(Pair.create(refundMonth, repayments));
            }
        })
        .compose(JZApp.workerThreadChange())
        .subscribe(new io.reactivex.Observer<Pair<RefundMonth, List<CreditRepayment>>>() {

            // Filled across onNext calls and bound only in onComplete, so the adapter changes once
            // per load.
            List<RefundMonth> refundMonths = new ArrayList<>();
            Map<Date, List<CreditRepayment>> repaymentsByDate = new HashMap<>();

            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposable(disposable);
            }

            @Override
            public void onNext(Pair<RefundMonth, List<CreditRepayment>> pair) {
                // A null group comes from a month without bill-month repayments and is dropped.
                if (pair.first != null) {
                    refundMonths.add(pair.first);
                    repaymentsByDate.put(pair.first.month, pair.second);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // On failure nothing is bound and the visibility of the list and the empty hint
                // stays as it was.
                showToast("读取数据失败");
                logger.d("getCreditMonthStatistics failed->", throwable);
            }

            @Override
            public void onComplete() {
                // With no repayment months the empty hint replaces the list, so setData here
                // always receives a non-empty list.
                if (refundMonths.isEmpty()) {
                    findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.refund_list).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.empty_hint).setVisibility(View.GONE);
                    findViewById(R.id.refund_list).setVisibility(View.VISIBLE);
                    adapter.setData(refundMonths, repaymentsByDate);
                }
            }
        });
    }

    /**
     * Tells whether the bill for a month has been issued: the cutoff is one day before that
     * month's bill day, and the result is true only when today is strictly after it. With bill day
     * 10 the cutoff is the 9th, so a cleared today of the 10th or later counts as passed.
     */
    private boolean isBillDatePassed(Date currentMonth) {
        Calendar today = Calendar.getInstance();
        DateUtils.clearTime(today);

        Calendar billCalendar = Calendar.getInstance();
        DateUtils.clearTime(billCalendar);
        // setTime overwrites the cleared fields with currentMonth's own time of day, so only
        // today's time is sure to be zero.
        billCalendar.setTime(currentMonth);
        // Calendar.getInstance is lenient by default, so a bill day past the end of a short month
        // rolls over, e.g. day 31 in a 30-day month lands on the 1st of the next month.
        billCalendar.set(Calendar.DATE, creditExtra.getBillDate());

        if (creditExtra.getType() == 0 && creditExtra.getBillDateInBill() == 0) {
            billCalendar.add(Calendar.DATE, -1);
        } else {
            billCalendar.add(Calendar.DATE, -1);
        }

        return today.after(billCalendar);
    }

    /**
     * One group row: its status, the total and count of the bill month's repayments, and the month
     * Date that also keys the child map.
     */
    static class RefundMonth {

        /**
         * Non-null only when the month has exactly one repayment; null means the row expands into
         * children.
         */
        CreditRepayment repayment;
        String status;
        int count;
        double money;
        Date month;

        void setRepayment(CreditRepayment repayment) {
            this.repayment = repayment;
        }

        void setStatus(String status) {
            this.status = status;
        }

        void setCount(int count) {
            this.count = count;
        }

        void setMoney(double money) {
            this.money = money;
        }

        void setMonth(Date month) {
            this.month = month;
        }
    }

    /**
     * Adapter over the RefundMonth groups; each group's children are found by looking up its month
     * Date in childMap.
     */
    static class RefundListAdapter extends BaseExpandableListAdapter {

        private CreditRefundListActivity activity;

        public RefundListAdapter(CreditRefundListActivity activity) {
            this.activity = activity;
        }

        private List<RefundMonth> groups = new ArrayList<>();
        private Map<Date, List<CreditRepayment>> childMap = new HashMap<>();

        /**
         * Null or empty input is ignored and the previous rows stay; otherwise both collections
         * are replaced and the list redraws.
         */
        public void setData(List<RefundMonth> months, Map<Date, List<CreditRepayment>> repaymentsByDate) {
            if (months == null || months.isEmpty()) {
                return;
            }

            groups.clear();
            childMap.clear();

            groups.addAll(months);
            // Entries are copied into this map, but the child lists themselves are shared with the
            // caller.
            childMap.putAll(repaymentsByDate);
            this.notifyDataSetChanged();
        }

        public List<RefundMonth> getGroups() {
            return groups;
        }

        public Map<Date, List<CreditRepayment>> getChildMap() {
            return childMap;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int i) {

            //只有一条记录，则不分组
            int count = groups.get(i).count;
            // A count of one yields no children, so that group cannot expand and its row shows the
            // repayment itself; larger counts equal the size of the child list they came from.
            return count == 1 ? 0 : count;
        }

        @Override
        public Object getGroup(int i) {
            return groups.get(i);
        }

        @Override
        public Object getChild(int i, int i1) {
            return childMap.get(groups.get(i).month).get(i1);
        }

        /**
         * Group ids are spaced a million apart and children follow from offset 1, e.g. group 2
         * child 3 gets 2000004, distinct while a group has fewer than 999999 children.
         * hasStableIds reports false, so these ids are not kept across data changes.
         */
        @Override
        public long getGroupId(int i) {
            return i * GROUP_ID_STEP;
        }

        @Override
        public long getChildId(int i, int i1) {
            return i * GROUP_ID_STEP + i1 + 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        public static final int GROUP_ID_STEP = 1000000;

        @Override
        public View getGroupView(int i, boolean b, View convertView, ViewGroup viewGroup) {

            // Rows are recycled, so every visibility, text and margin below is set in both
            // branches rather than left to the inflated defaults.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.view_refund_list_group, viewGroup, false);
            }

            RefundMonth refundMonth = groups.get(i);

            JZImageView billState = (JZImageView) convertView.findViewById(R.id.bill_state);
            TextView billMonth = (TextView) convertView.findViewById(R.id.bill_month);
            TextView billCountMemo = (TextView) convertView.findViewById(R.id.bill_count_memo);
            TextView billMoney = (TextView) convertView.findViewById(R.id.bill_money);
            TextView billDate = (TextView) convertView.findViewById(R.id.bill_date);
            LinearLayout moneyDateLayout = convertView.findViewById(R.id.money_date_layout);
            JZImageView expandArrow = convertView.findViewById(R.id.expand_arrow);
            View bottomLine = convertView.findViewById(R.id.bottom_line);

            String status = refundMonth.status;
            // The status strings must match those set in loadRefundMonths exactly. Any other value
            // falls through to the paid-off icon.
            if (status.equals("未出账单")) {
                billState.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_bill_not_expire")
                        .setColor(AppUtils.getColorRes(activity, R.color.skin_color_text_primary)));
            } else if (status.equals("部分还款")) {
                billState.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_bill_part_refund")
                        .setColor(AppUtils.getColorRes(activity, R.color.skin_color_text_third)));
            } else {
                billState.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_bill_all_refund")
                        .setColor(AppUtils.getColorRes(activity, R.color.skin_color_text_second)));
            }

            String monthStr = DateUtils.formatDate(refundMonth.month, "yyyy年MM月");
            // The title says billed or not yet billed from the status string alone.
            billMonth.setText(status.equals("未出账单") ? monthStr + "未出账单" : monthStr + "已出账单");

            // hasSeveral is true when repayment is null, which means several repayments. In that
            // case the row shows the record count and the arrow, but no date.
            boolean hasSeveral = refundMonth.repayment == null;
            billCountMemo.setText(hasSeveral ? String.format("%s条记录",  refundMonth.count) : refundMonth.repayment.getMemo());
            billCountMemo.setVisibility(hasSeveral ? View.VISIBLE : TextUtils.isEmpty(refundMonth.repayment.getMemo()) ?
                    View.GONE : View.VISIBLE);

            // Shows the sum of the bill month's repayments, not the outstanding amount.
            billMoney.setText(AppUtils.formatMoneyGrouped(refundMonth.money));

            // The money block's right margin is 36 dp while the arrow shows and 14 dp without it.
            if (hasSeveral) {
                billDate.setVisibility(View.GONE);
                expandArrow.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moneyDateLayout.getLayoutParams();
                layoutParams.rightMargin = AppUtils.dpToPx(activity, 36f);
                moneyDateLayout.setLayoutParams(layoutParams);
            } else {
                billDate.setVisibility(View.VISIBLE);
                expandArrow.setVisibility(View.GONE);
                bottomLine.setVisibility(View.VISIBLE);

                // A paid-off month labels the date as the payoff date and any other status as the
                // repayment date; both use the single repayment's apply date.
                billDate.setText(String.format(status.equals("全部还清") ? "还清日期： %s" : "还款日期： %s", DateUtils.formatDate(refundMonth.repayment.getApplyDate())));

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moneyDateLayout.getLayoutParams();
                layoutParams.rightMargin = AppUtils.dpToPx(activity, 14f);
                moneyDateLayout.setLayoutParams(layoutParams);
            }

            return convertView;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.view_refund_list_child, viewGroup, false);
            }

            RefundMonth refundMonth = groups.get(i);
            // Fetched with the group's month Date, the same object stored as the key when the map
            // was filled.
            List<CreditRepayment> creditRepayments = childMap.get(refundMonth.month);
            CreditRepayment repayment = creditRepayments.get(i1);

            TextView billDate = convertView.findViewById(R.id.bill_date);
            TextView billMoney = convertView.findViewById(R.id.bill_money);
            TextView billMemo = convertView.findViewById(R.id.bill_memo);
            ImageView lineTop = convertView.findViewById(R.id.line_top);
            ImageView lineBottom = convertView.findViewById(R.id.line_bottom);

            billDate.setText(DateUtils.formatDate(repayment.getApplyDate()));
            billMoney.setText(AppUtils.formatMoneyGrouped(repayment.getRepaymentMoney()));
            billMemo.setText(repayment.getMemo());
            billMemo.setVisibility(TextUtils.isEmpty(repayment.getMemo()) ? View.GONE : View.VISIBLE);

            if (i1 == 0) {
                lineTop.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
                lineBottom.setBackgroundColor(AppUtils.getColorRes(activity, R.color.skin_color_text_second));
            } else if (i1 == creditRepayments.size() - 1) {
                lineTop.setBackgroundColor(AppUtils.getColorRes(activity, R.color.skin_color_text_second));
                lineBottom.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            } else {
                lineTop.setBackgroundColor(AppUtils.getColorRes(activity, R.color.skin_color_text_second));
                lineBottom.setBackgroundColor(AppUtils.getColorRes(activity, R.color.skin_color_text_second));
            }

            return convertView;
        }

        /**
         * Children must be selectable for the child click listener to open a repayment.
         */
        @Override
        public boolean isChildSelectable(int i, int i1) {
            return true;
        }
    }
}
