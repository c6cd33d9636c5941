/*
 * Lists the credit-card months that still owe money, and lets the user open a repayment screen for
 * one of them or view past repayments. onCreate reads the card settings and account from the
 * intent, sets up the list and its click handlers, loads the months, and closes the screen on an
 * AccountChangedEvent. loadBills picks one of two streams by the card's useBillDate flag. Both
 * streams add payout and out amounts to each month and keep only months with a negative balance,
 * and the first also takes recorded repayments off each month's expense. BillMonthAdapter draws
 * each month with its period, amount and issued state, reading the card settings through its
 * activity reference.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.CreditChargeManager;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreditBillListActivity extends BaseActivity {

    private DataManager dataManager;
    private CreditExtra creditExtra;
    private FundAccount account;
    private BillMonthAdapter billAdapter;

    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
    public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";

    /**
     * DataManager is fetched in the constructor so it is ready before onCreate calls loadBills.
     */
    public CreditBillListActivity() {
        dataManager = DataManager.getInstance();
    }

    /**
     * Packs both extras; readParams finishes the screen when either one is missing.
     */
    public static Intent buildIntent(Context context, CreditExtra creditExtra, FundAccount account) {
        Intent intent = new Intent(context, CreditBillListActivity.class);
        intent.putExtra(CreditBillListActivity.CREDIT_EXTRA_KEY, creditExtra);
        intent.putExtra(CreditBillListActivity.ACCOUNT_KEY, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_bill_list);
        readParams(getIntent());
        initViews();
        loadBills();

        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Any account change closes this screen rather than reloading it.
                if(o instanceof AccountChangedEvent){
                    finish();
                }
            }
        }));
    }

    private void readParams(Intent params) {
        creditExtra = params.getParcelableExtra(CREDIT_EXTRA_KEY);
        account = params.getParcelableExtra(ACCOUNT_KEY);
        // Missing extras trigger finish(), but onCreate keeps running. initViews then
        // still runs, and loadBills skips its work through its own null check on creditExtra.
        if(creditExtra==null || account==null){
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView billList = (ListView) findViewById(R.id.bill_list);
        billAdapter = new BillMonthAdapter(this);
        billList.setAdapter(billAdapter);
        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes the adapter's items directly, so the clicked month
                // object is passed with the account to the repayment screen.
                MonthTotalData bill = billAdapter.getItems().get(i);
                startActivity(CreditRefundActivity.createIntent(asContext(), bill, account, null));
                EventTracker.track(asContext(), "cr_repay_month", "还款--选择还款月份");
            }
        });

        findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the repayment history for this card and account and logs a tracking event.
                startActivity(CreditRefundListActivity.newIntent(asContext(), creditExtra, account));
                EventTracker.track(asContext(), "cr_repay_record", "还款-还款记录");
            }
        });
    }

    private void loadBills() {
        final BillDataSource billDataSource = dataManager.getBillDataSource();
        final CreditChargeManager creditChargeManager = dataManager.getCreditChargeManager();
        final String userId = JZApp.getCurrentUserId();
        final Context context = asContext();
        // Null settings mean readParams has already called finish, so no stream is built and the
        // list stays as inflated.
        if(creditExtra!=null) {
            Observable<MonthTotalData> monthObs = null;
            // The useBillDate flag picks the stream: 1 adds the repayment step before the balance
            // filter, and any other value leaves expense as loaded.
            if(creditExtra.getUseBillDate()==1){
                monthObs = billDataSource.getCreditMonthStatistics(context, creditExtra, null).toObservable()
                        .flatMap(new Function<List<MonthTotalData>, Observable<MonthTotalData>>() {
                            @Override
                            public Observable<MonthTotalData> apply(List<MonthTotalData> datas) throws Exception {
                                return Observable.fromIterable(datas);
                            }
                        })
                        .map(new Function<MonthTotalData, MonthTotalData>() {
                            @Override
                            public MonthTotalData apply(MonthTotalData total) throws Exception {
                                Date date = DateUtils.parseDate(total.getMonth(), "yyyy-MM");
                                // 获取记录
                                List<CreditRepayment> repayments = creditChargeManager.getRepayments(context, userId, account.getFundId(), date).blockingGet();
                                if(repayments!=null && repayments.size()>0){
                                    // Each repayment lowers expense, so repaid money stops
                                    // counting as debt. Example: expense 500 with repayments of
                                    // 200 and 100 leaves 200; with income 0 and carryOver 0 the
                                    // balance is -200 and the month stays listed, while repayments
                                    // totalling 500 or more drop it.
                                    for (CreditRepayment rep:repayments){
                                        total.expense -= rep.getRepaymentMoney();
                                    }
                                }
                                // Same step as in the other branch: index 0 of the blocking result
                                // becomes the payout amount and index 1 the out amount.
                                double[] payoutAndOuts = billDataSource.getCreditMonthAmounts(context, userId, account, creditExtra, DateUtils.parseDate(total.getMonth())).blockingGet();
                                total.setPayoutMoney(payoutAndOuts[0]);
                                total.setOutMoney(payoutAndOuts[1]);
                                return total;
                            }
                        }).filter(new Predicate<MonthTotalData>() {
                            @Override
                            public boolean test(MonthTotalData monthTotalData) throws Exception {
                                // A month is kept only when the rounded balance is strictly below
                                // zero, so a balance of exactly 0 counts as settled.
                                double balance = AppUtils.round2(monthTotalData.income + monthTotalData.carryOver - monthTotalData.expense);
                                return balance < 0;
                            }
                        });
            }else{
                monthObs = billDataSource.getCreditMonthStatistics(context, creditExtra, null).toObservable()
                        .flatMap(new Function<List<MonthTotalData>, Observable<MonthTotalData>>() {
                            @Override
                            public Observable<MonthTotalData> apply(List<MonthTotalData> datas) throws Exception {
                                return Observable.fromIterable(datas);
                            }
                        })
                        .map(new Function<MonthTotalData, MonthTotalData>() {
                            @Override
                            public MonthTotalData apply(MonthTotalData total) throws Exception {
                                double[] payoutAndOuts = billDataSource.getCreditMonthAmounts(context, userId, account, creditExtra, DateUtils.parseDate(total.getMonth())).blockingGet();
                                total.setPayoutMoney(payoutAndOuts[0]);
                                total.setOutMoney(payoutAndOuts[1]);
                                return total;
                            }
                        }).filter(new Predicate<MonthTotalData>() {
                            @Override
                            public boolean test(MonthTotalData monthTotalData) throws Exception {

                                double balance = AppUtils.round2(monthTotalData.income + monthTotalData.carryOver - monthTotalData.expense);
                                return balance < 0;
                            }
                        });
            }
            // toList gathers the kept months into one list, so the view is updated once.
            addDisposable(monthObs.toList().subscribe(new Consumer<List<MonthTotalData>>() {
                @Override
                public void accept(List<MonthTotalData> datas) throws Exception {
                    // No month owes money, so the hint takes the place of the list.
                    if(datas.isEmpty()){
                        findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                        findViewById(R.id.bill_list).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.empty_hint).setVisibility(View.GONE);
                        findViewById(R.id.bill_list).setVisibility(View.VISIBLE);
                        billAdapter.addItems(datas, false);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Any error from the statistics query or the blocking lookups ends here, and
                    // the list is left as it was.
                    logger.d("getCreditMonthStatistics failed->", throwable);
                    showToast("读取数据失败");
                }
            }));
        }
    }

    /**
     * Keeps the activity so the row helpers can read its creditExtra for the period and
     * issued-state rules.
     */
    private static class BillMonthAdapter extends ListBaseAdapter<MonthTotalData>{
        CreditBillListActivity activity;

        public BillMonthAdapter(CreditBillListActivity activity){
            super(activity);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates only when none is given; every field is set
            // below, so no old value survives reuse.
            if(convertView==null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_credit_bill_list_item, parent, false);
            }
            TextView tvTitle = (TextView) convertView.findViewById(R.id.bill_month);
            TextView tvAmount = (TextView) convertView.findViewById(R.id.bill_money);
            JZImageView statusIcon = (JZImageView) convertView.findViewById(R.id.bill_state_icon);
            TextView tvStatus = (TextView) convertView.findViewById(R.id.bill_state_desc);

            MonthTotalData bill = getItems().get(position);
            tvTitle.setText(formatMonthTitle(bill));
            tvAmount.setText(formatAmount(bill));
            // Issued and not-issued months differ in icon name, tint and status text.
            if(isBillIssued(bill.getMonth())){
                statusIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .setName("ic_bill_already_expire")
                        .setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_third)));
                tvStatus.setText("已出账单待还");
            }else{
                statusIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .setName("ic_bill_not_expire")
                        .setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_primary)));
                tvStatus.setText("未出账单待还");
            }
            return convertView;
        }

        /**
         * The %s in the month text is filled with the bill period, which spanWithSize sets at 12dp
         * converted to pixels.
         */
        private SpannableString formatMonthTitle(MonthTotalData bill){
            Calendar cAccount = Calendar.getInstance();
            DateUtils.clearTime(cAccount);
            cAccount.setTime(DateUtils.parseDate(bill.getMonth()));
            String accMonth = DateUtils.formatDate(cAccount.getTime(), "yyyy年MM月") + "%s";

            String billCycle = " ("+formatBillPeriod(bill.getMonth())+")";
            return AppUtils.spanWithSize(accMonth, billCycle, AppUtils.dpToPx(activity, 12f));
        }

        /**
         * Shows income plus carryOver minus expense without rounding. For listed months this is
         * negative, and in the useBillDate 1 stream expense already has repayments taken off.
         */
        private String formatAmount(MonthTotalData bill){
            return AppUtils.formatMoney(bill.income + bill.carryOver - bill.expense);
        }

        /**
         * The period comes from the parsed month date itself, not from the bill day. For type 0
         * with billDateInBill 1 it runs from one month back plus one day up to that date; in every
         * other case, including any non-zero type, it runs from one month back to the day before.
         * Example with a date on day 10: day 11 of the previous month to day 10, or day 10 to day
         * 9.
         */
        private String formatBillPeriod(String mTime){
            Date cycDate = DateUtils.parseDate(mTime);
            Calendar cMonth = Calendar.getInstance();
            DateUtils.clearTime(cMonth);
            cMonth.setTime(cycDate);

            Calendar cStart = Calendar.getInstance();
            Calendar cEnd = Calendar.getInstance();
            if (activity.creditExtra.getType() == 0){
                cStart.setTime(cycDate);
                if(activity.creditExtra.getBillDateInBill()==1){
                    cStart.add(Calendar.MONTH, -1);
                    cStart.add(Calendar.DAY_OF_MONTH, 1);
                    cEnd.setTime(cycDate);
                }else{
                    cStart.add(Calendar.MONTH, -1);
                    cEnd.setTime(cycDate);
                    cEnd.add(Calendar.DAY_OF_MONTH, -1);
                }
            }else{
                cStart.setTime(cycDate);
                cStart.add(Calendar.MONTH, -1);
                cEnd.setTime(cycDate);
                cEnd.add(Calendar.DAY_OF_MONTH, -1);
            }
            return String.format("%s-%s", DateUtils.formatDate(cStart.getTime(), "MM.dd"), DateUtils.formatDate(cEnd.getTime(), "MM.dd"));
        }

        /**
         * Drives the row status: for type 0 with billDateInBill 0, and for any other type, the
         * parsed date moves back a day before the strict after test against today.
         */
        private boolean isBillIssued(String billDate){
            Calendar now = Calendar.getInstance();
            DateUtils.clearTime(now);
            Calendar billDayCal = Calendar.getInstance();
            DateUtils.clearTime(billDayCal);
            billDayCal.setTime(DateUtils.parseDate(billDate));

            if(activity.creditExtra.getType()==0){
                if(activity.creditExtra.getBillDateInBill()==0){
                    billDayCal.add(Calendar.DATE, -1);
                }
            }else{
                billDayCal.add(Calendar.DATE, -1);
            }
            return now.after(billDayCal);
        }
    }
}
