/*
 * Lists billed months of a credit account that have no bill installment yet, so the user can pick
 * one to split. onCreate reads the account and its credit settings from the intent, sets up the
 * list, starts loadMonths and closes the screen when an AccountChangedEvent arrives. loadMonths
 * takes the monthly statistics and fills each month's out and in money. It subtracts installment
 * money booked in that month's bill period, found through getBillPeriod, and keeps only due months
 * with a negative out-plus-extra-minus-in balance. MonthAdapter reads fundAccount and creditExtra
 * from the activity to draw each kept month with its period range.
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
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.CreditChargeManager;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InstallmentListActivity extends BaseActivity {

    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    /**
     * Shared DataManager instance; every repository and service used in loadMonths is taken from
     * it.
     */
    private DataManager manager = DataManager.getInstance();
    /**
     * fundAccount and creditExtra are set once in readIntentExtras and then read by loadMonths,
     * the bill date helpers and MonthAdapter.
     */
    private FundAccount fundAccount;
    private CreditExtra creditExtra;
    private MonthAdapter adapter;

    public static Intent createIntent(Context context, CreditExtra creditExtra, FundAccount
            fundAccount) {
        Intent intent = new Intent(context, InstallmentListActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_ACCOUNT, fundAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_list);
        readIntentExtras(getIntent());
        initViews();
        loadMonths();

        // Any AccountChangedEvent on the app event bus closes this screen; other event types are
        // ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangedEvent) {
                    finish();
                }
            }
        }));


    }

    private void readIntentExtras(Intent intent) {
        creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        fundAccount = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // Both extras are needed by the later steps; without one the screen shows a toast and
        // finishes.
        if (creditExtra == null || fundAccount == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView installmentList = (ListView) findViewById(R.id.installment_list);
        adapter = new MonthAdapter(this);
        installmentList.setAdapter(adapter);
        // Tapping a month opens the installment editor for that month with a null repayment,
        // unlike the detail screen's edit button, which passes an existing one.
        installmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MonthTotalData monthTotalData = adapter.getItems().get(position);
                Intent intent = InstallmentActivity.createIntent(asContext(), monthTotalData,
                        fundAccount, null);
                startActivity(intent);
            }
        });
        // The record button opens the installment history for this account with the bill type.
        findViewById(R.id.installment_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(InstallmentRecordActivity.newIntent(asContext(), fundAccount,
                        creditExtra, InstallmentRecordActivity.TYPE_BILL));
            }
        });
    }

    private void loadMonths() {
        final Context context = asContext();
        final String userId = JZApp.getCurrentUserId();
        final BillDataSource billDataSource = manager.getBillDataSource();
        final CreditChargeManager creditChargeManager = manager.getCreditChargeManager();
        final ChargeRepository chargeRepository = manager.getChargeRepository();
        // The chain flattens the month list so each month is enriched and tested on its own, then
        // collects the kept months back into one list with toList.
        addDisposable(billDataSource.getCreditMonthStatistics(context, creditExtra, null)
                .toObservable().flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
                    @Override
                    public ObservableSource<MonthTotalData> apply(List<MonthTotalData> monthTotalDatas) throws Exception {
                        return Observable.fromIterable(monthTotalDatas);
                    }
                }).map(new Function<MonthTotalData, MonthTotalData>() {
                            @Override
                            public MonthTotalData apply(MonthTotalData item) throws Exception {
                                // Each month's totals are filled synchronously with blockingGet;
                                // index 0 becomes out money and index 1 in money.
                                Date date = DateUtils.parseDate(item.getMonth());
                                double[] amounts = billDataSource.getMonthMoney(context, userId,
                                        fundAccount, creditExtra, date).blockingGet();
                                item.setOutMoney(amounts[0]);
                                item.setInMoney(amounts[1]);
                                return item;
                            }
                        }
                ).filter(new Predicate<MonthTotalData>() {
                    @Override
                    public boolean test(MonthTotalData item) throws Exception {
                        Date month = DateUtils.parseDate(item.getMonth(), "yyyy-MM");
                        // The month string is parsed with the yyyy-MM pattern here and turned into
                        // the start and end dates of its bill period.
                        Date[] billPeriod = getBillPeriod(month);

                        double withdrawn = chargeRepository.getTotalInstallmentChargeMoney(context, userId, fundAccount
                                .getFundId(), billPeriod[0], billPeriod[1]).blockingGet();
                        // Money returned by getTotalInstallmentChargeMoney within the bill period is
                        // taken off the month's in money before the balance check below.
                        item.inMoney -= withdrawn;

                        //是否有分期
                        CreditRepayment creditRepayment = null;
                        // Any repayment of type "1" in this month counts as an existing bill
                        // installment; the loop stops at the first one.
                        List<CreditRepayment> creditRepayments = creditChargeManager.getCreditRepayments(context, userId, fundAccount.getFundId(), month).blockingGet();
                        for (CreditRepayment repayment : creditRepayments) {
                            if (repayment.getRepaymentType().equals("1")) {      //账单分期
                                creditRepayment = repayment;
                                break;
                            }
                        }

                        // A month is kept only with no bill installment, a passed bill date and a
                        // rounded balance below zero; e.g. out 100, extra 0 and in 150 after the
                        // subtraction gives -50 and is kept, while exactly 0 is dropped.
                        return creditRepayment == null && isBillDue(item.getMonth()) && AppUtils.round2(item.outMoney + item.extraMoney - item.inMoney) < 0d;
                    }
                })
                .toList()
                .compose(JZApp.<List<MonthTotalData>>workerSThreadChange())
                .subscribe(new Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> monthTotalDatas) throws Exception {
                        // An empty result swaps the list for the empty hint; otherwise the list is
                        // shown and filled.
                        if (monthTotalDatas.isEmpty()) {
                            findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                            findViewById(R.id.installment_list).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.empty_hint).setVisibility(View.GONE);
                            findViewById(R.id.installment_list).setVisibility(View.VISIBLE);
                            adapter.addItems(monthTotalDatas, false);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures from the statistics query or any per-month lookup end here;
                        // only a toast is shown and no items are added.
                        logger.d("getCreditMonthStatistics failed->", throwable);
                        showToast("读取数据失败");
                    }
                })
        );
    }

    /**
     * Returns start and end of the bill period tied to the month. For credit types 0 and 2 with
     * the bill day in the bill, bill day 15 gives the 16th of the previous month to the 15th;
     * otherwise the 15th of the previous month to the 14th. Any other type covers the whole
     * previous calendar month, e.g. a May month gives April 1 to April 30.
     */
    public Date[] getBillPeriod(Date month) {
        int billDate = creditExtra.getBillDate();
        Calendar currentMonth = Calendar.getInstance();
        DateUtils.clearTime(currentMonth);
        currentMonth.setTime(month);

        Date billDate1;
        Date billDate2;

        if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
            if (creditExtra.getBillDateInBill() == 1) {
                // Calendar is lenient by default, so a bill day beyond the month's length rolls
                // into the following month.
                currentMonth.set(Calendar.DAY_OF_MONTH, billDate);
                billDate2 = currentMonth.getTime();
                currentMonth.add(Calendar.MONTH, -1);
                // Stepping back a month and then forward a day makes the period start the day
                // after the previous month's period end.
                currentMonth.add(Calendar.DAY_OF_MONTH, 1);
                billDate1 = currentMonth.getTime();
            } else {
                currentMonth.set(Calendar.DAY_OF_MONTH, billDate);
                currentMonth.add(Calendar.DAY_OF_MONTH, -1);
                billDate2 = currentMonth.getTime();
                currentMonth.add(Calendar.MONTH, -1);
                currentMonth.add(Calendar.DAY_OF_MONTH, 1);
                billDate1 = currentMonth.getTime();
            }
        } else {
            currentMonth.add(Calendar.MONTH, -1);
            currentMonth.set(Calendar.DAY_OF_MONTH, 1);
            billDate1 = currentMonth.getTime();
            currentMonth.add(Calendar.MONTH, 1);
            currentMonth.add(Calendar.DAY_OF_MONTH, -1);
            billDate2 = currentMonth.getTime();
        }

        return new Date[]{billDate1, billDate2};
    }

    /**
     * 判断当前日期是否已过账单日
     */
    private boolean isBillDue(String month) {
        // Compares today at midnight with the parsed month date. For parent fund "3" with a
        // bill-in-bill flag other than 0, today must be strictly after that date; every other case
        // steps the reference back one day, so the parsed day itself counts as due. With a
        // midnight date on the 15th, the first case is due from the 16th, the others from the
        // 15th.
        Calendar currentDate = Calendar.getInstance();
        DateUtils.clearTime(currentDate);

        Calendar refDate = Calendar.getInstance();
        DateUtils.clearTime(refDate);

        refDate.setTime(DateUtils.parseDate(month));
        if (fundAccount.getParent().getFundId().equals("3")) {
            int billDateInBill = creditExtra.getBillDateInBill();
            if (billDateInBill == 0) {
                refDate.add(Calendar.DATE, -1);
            }
        } else {
            refDate.add(Calendar.DATE, -1);
        }
        return currentDate.after(refDate);
    }

    /**
     * Static adapter holding an explicit activity reference, used for the fund account, the credit
     * settings and dp conversion.
     */
    static class MonthAdapter extends ListBaseAdapter<MonthTotalData> {

        InstallmentListActivity activity;

        public MonthAdapter(InstallmentListActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout
                        .view_credit_installment_list_item, parent, false);

            TextView billMonthView = (TextView) convertView.findViewById(R.id.bill_month);
            TextView billMoneyView = (TextView) convertView.findViewById(R.id.bill_money);
            JZImageView billStateIconView = (JZImageView) convertView.findViewById(R.id
                    .bill_state_icon);
            TextView billStateDescView = (TextView) convertView.findViewById(R.id
                    .bill_state_desc);

            MonthTotalData bill = getItems().get(position);

            billMonthView.setText(formatMonthTitle(bill));
            billMoneyView.setText(formatMonthAmount(bill));

            int leftColor = AppUtils.getColorRes(getContext(), R.color.skin_color_text_third);
            billStateIconView.setImageState(new JZImageView.ImageStateBuilder().name
                    ("ic_bill_already_expire").colorInt(leftColor));

            // Every row gets the same expired-bill icon and state text, since the filter in
            // loadMonths keeps only months whose bill date has passed.
            billStateDescView.setText("已出账单待还");

            return convertView;
        }

        private SpannableString formatMonthTitle(MonthTotalData bill) {
            Calendar calendar = Calendar.getInstance();
            DateUtils.clearTime(calendar);
            Date billDate = DateUtils.parseDate(bill.getMonth());
            calendar.setTime(billDate);
            // Passes the "yyyy年MM月" title with a %s placeholder, the parenthesised period range
            // and a 12dp size to highlightTextSize.
            return AppUtils.highlightTextSize(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月") + "%s",
                    " (" + formatPeriodRange(bill.getMonth()) + ")", AppUtils.dpToPx(activity, 12));
        }

        private String formatMonthAmount(MonthTotalData bill) {
            // Same balance as the filter in loadMonths, where inMoney already had the period's
            // installment money subtracted, so kept rows show a negative figure.
            double amount = bill.outMoney + bill.extraMoney - bill.inMoney;
            return AppUtils.formatMoneyGrouped(amount);
        }

        /**
         * Builds the "MM.dd-MM.dd" range from the parsed month date D. For parent funds "3" and
         * "23" with the bill day in the bill it runs from the day after D in the previous month to
         * D; in every other case from D in the previous month to the day before D, so D on the
         * 15th gives the 15th to the 14th.
         */
        private String formatPeriodRange(String month) {
            Date date = DateUtils.parseDate(month);
            Calendar calendar = Calendar.getInstance();
            DateUtils.clearTime(calendar);
            calendar.setTime(date);
            Calendar beginCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();

            // Here the parent fund id picks the branch, whereas getBillPeriod branches on the
            // credit type.
            String fundTypeId = activity.fundAccount.getParent().getFundId();
            if (fundTypeId.equals("3") || fundTypeId.equals("23")) {

                beginCalendar.setTime(date);
                // 账单日在账单中
                if (activity.creditExtra.getBillDateInBill() == 1) {
                    beginCalendar.add(Calendar.MONTH, -1);
                    beginCalendar.add(Calendar.DAY_OF_MONTH, 1);

                    endCalendar.setTime(date);
                } else {
                    beginCalendar.add(Calendar.MONTH, -1);
                    endCalendar.setTime(date);
                    endCalendar.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else {  //其它
                beginCalendar.setTime(date);
                beginCalendar.add(Calendar.MONTH, -1);

                endCalendar.setTime(date);
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            return String.format("%s-%s", DateUtils.formatDate(beginCalendar.getTime(), "MM.dd"),
                    DateUtils.formatDate(endCalendar.getTime(), "MM.dd"));
        }
    }
}
