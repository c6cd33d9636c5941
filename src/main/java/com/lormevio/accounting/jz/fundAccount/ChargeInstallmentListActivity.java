/*
 * Shows credit-card months whose spending still exceeds income plus carried balance, lets the user
 * pick charges from them to split into installments, and forwards the pick to the next step.
 * onCreate reads the card settings and account from the intent, wires the views, starts the load
 * stream and subscribes to the app event bus. loadInstallmentItems turns month statistics into a
 * grouped item list for the adapter, using computeBillPeriod for each month's date range.
 * bindMonthDescriptions hands per-month titles to the adapter before the items arrive. Selections
 * come in as InstallmentSelectedEvent posts and are kept in selectedCycleId and selectedCharges,
 * which the next-step button checks; an AccountChangedEvent closes the screen.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.InstallmentChargeAdapter;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.InstallmentCharge;
import com.lormevio.accounting.data.ChargeInstallmentItem;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.InstallmentSelectedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChargeInstallmentListActivity extends BaseActivity {

    /**
     * Intent extra keys shared by buildIntent and readParams; the account extra must be present,
     * since initViews reads its fund id without a null check.
     */
    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
    public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";
    private CreditExtra creditExtra;
    private FundAccount account;
    private DataManager dataManager = DataManager.getInstance();
    private InstallmentChargeAdapter adapter;
    /**
     * Cycle id of the current selection, taken from the last InstallmentSelectedEvent; it stays
     * null until one arrives, and the next-step check treats null as no selection.
     */
    private String selectedCycleId;
    /**
     * Charges of the current selection; each event replaces the whole contents rather than adding
     * to them, and this list is what the next screen receives.
     */
    private ArrayList<InstallmentCharge> selectedCharges = new ArrayList<>();

    /**
     * Packs both values the screen needs as parcelable extras under the two keys that readParams
     * reads back.
     */
    public static Intent buildIntent(Context context, CreditExtra creditExtra, FundAccount account) {
        Intent intent = new Intent(context, ChargeInstallmentListActivity.class);
        intent.putExtra(CREDIT_EXTRA_KEY, creditExtra);
        intent.putExtra(ACCOUNT_KEY, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_installment_list);
        // readParams must run first: initViews builds the adapter from the account, and
        // loadInstallmentItems reads the card settings.
        readParams(getIntent());
        initViews();
        loadInstallmentItems();

        // Listens on the app-wide event bus; the subscription goes to addDisposable together with
        // the load stream.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof InstallmentSelectedEvent) {
                    InstallmentSelectedEvent selectEvent = (InstallmentSelectedEvent) o;
                    List<InstallmentCharge> releations = selectEvent.charges;
                    // The count and the rounded sum of the selected amounts feed a label whose %s
                    // part is filled with the formatted money and coloured by spanWithColor.
                    int size = releations.size();
                    double money = 0;
                    for (InstallmentCharge rel : releations) {
                        money += rel.getMoney();
                    }
                    money = AppUtils.round2(money);
                    String format = "已选流水" + size + "笔，共";
                    format = format + "%s";
                    TextView tvSel = (TextView) findViewById(R.id.money_sel);
                    tvSel.setText(AppUtils.spanWithColor(asContext(), format, AppUtils.formatMoney(money)));
                    // clear then addAll keeps the same list object that the next-step handler
                    // reads, so the stored selection always matches the last event.
                    selectedCharges.clear();
                    selectedCharges.addAll(releations);
                    selectedCycleId = selectEvent.cycleId;
                } else if (o instanceof AccountChangedEvent) {
                    finish();
                }
            }
        }));
    }

    private void readParams(Intent intent) {
        creditExtra = intent.getParcelableExtra(CREDIT_EXTRA_KEY);
        account = intent.getParcelableExtra(ACCOUNT_KEY);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.installment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The adapter is bound to this account's fund id.
        adapter = new InstallmentChargeAdapter(this, account.getFundId());
        recyclerView.setAdapter(adapter);
        findViewById(R.id.next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: first no cycle or no charges, then more than 20 charges.
                // Only a selection of 1 to 20 charges with a cycle id opens
                // ChargeInstallmentActivity; for example 21 charges stop at the second check with
                // a toast.
                if (TextUtils.isEmpty(selectedCycleId) || selectedCharges.isEmpty()) {
                    showToast("请选择交易流水");
                } else if (selectedCharges.size() > 20) {
                    showToast("最多只可选择20条流水哦！");
                } else {
                    // 转入下一步
                    Intent intent = ChargeInstallmentActivity.createIntent(asContext(), selectedCycleId, account, creditExtra, null, selectedCharges);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.installment_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the installment history for this account and card, limited to the charge
                // type, and logs a tracking event.
                startActivity(InstallmentRecordActivity.newIntent(asContext(), account, creditExtra, InstallmentRecordActivity.TYPE_CHARGE));
                EventTracker.track(activity, "trading_staging_record", "点“分期记录”");
            }
        });
    }


    /**
     * Builds the list from monthly credit statistics. Each month is enriched with payout and out
     * amounts, installment money already taken in its bill period is removed from expense, and
     * only months that still owe money are kept. The blocking .blockingGet() calls run inside the stream, on
     * the thread chosen by workerSThreadChange, and not on the UI thread.
     */
    private void loadInstallmentItems() {
        // Values are captured as finals so the anonymous stream functions can use them away from
        // the UI thread.
        final Context context = asContext();
        final String userId = JZApp.getCurrentUserId();
        final BillDataSource billDataSource = dataManager.getBillDataSource();
        dataManager.getCreditChargeManager();
        final ChargeRepository chargeRepository = dataManager.getChargeRepository();
        // One list of month totals is split into single months, each enriched and filtered, then
        // gathered back with toList in source order before the item list is built.
        addDisposable(billDataSource.getCreditMonthStatistics(context, creditExtra, null).toObservable()
                .flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
                    @Override
                    public ObservableSource<MonthTotalData> apply(List<MonthTotalData> datas) throws Exception {
                        return Observable.fromIterable(datas);
                    }
                })
                .map(new Function<MonthTotalData, MonthTotalData>() {
                    @Override
                    public MonthTotalData apply(MonthTotalData data) throws Exception {
                        Date date = DateUtils.parseDate(data.getMonth());
                        // Blocks for this month's payout and out amounts; index 0 is stored as
                        // payout and index 1 as out, so the returned array needs at least two
                        // entries.
                        double[] payoutAndOuts = billDataSource.getCreditMonthAmounts(context, userId, account, creditExtra, date).blockingGet();
                        data.setPayoutMoney(payoutAndOuts[0]);
                        data.setOutMoney(payoutAndOuts[1]);
                        return data;
                    }
                })
                .filter(new Predicate<MonthTotalData>() {
                    @Override
                    public boolean test(MonthTotalData data) throws Exception {
                        // This filter also changes the data: expense is reduced by installment
                        // money already charged inside the month's bill period, and that reduced
                        // value stays on the object for the later steps.
                        Date date = DateUtils.parseDate(data.getMonth(), "yyyy-MM");
                        Date[] periods = computeBillPeriod(date);
                        double installmentMoney = chargeRepository.getTotalInstallmentChargeMoney(context, userId, account.getFundId(), periods[0], periods[1]).blockingGet();
                        data.expense -= installmentMoney;
                        // A month is kept only when the rounded balance is negative. Example:
                        // income 100, carryOver 0, expense 350 with 50 already in installments
                        // gives 100 - 300 = -200, so it is kept; a balance of exactly 0 is
                        // dropped.
                        double balance = AppUtils.round2(data.income + data.carryOver - data.expense);
                        return balance < 0;
                    }
                }).toList().flatMap(new Function<List<MonthTotalData>, SingleSource<List<ChargeInstallmentItem>>>() {
                    @Override
                    public SingleSource<List<ChargeInstallmentItem>> apply(List<MonthTotalData> monthTotalDatas) throws Exception {
                        List<ChargeInstallmentItem> items = new ArrayList<>();
                        // No month owes money, so an empty list goes to the subscriber, which
                        // shows the empty hint.
                        if (monthTotalDatas.isEmpty()) {
                            return Single.just(items);
                        } else {
                            // Month titles go to the adapter first, keyed by yyyy-MM, the same
                            // prefix used below as each group's cycle id.
                            bindMonthDescriptions(monthTotalDatas);
                            // 取第一个账期，计算账单周期
                            MonthTotalData data = monthTotalDatas.get(0);
                            Date date = DateUtils.parseDate(data.getMonth(), "yyyy-MM");
                            Date[] periods = computeBillPeriod(date);
                            // The first seven characters give the yyyy-MM cycle id; a month string
                            // shorter than that throws and reaches the error consumer.
                            String billCycleId = data.getMonth().substring(0, 7);
                            // Only the first kept month has its installment items loaded, placed
                            // right after its header row.
                            List<ChargeInstallmentItem> dataList = billDataSource.getInstallmentItems(context, userId, account.getFundId(), billCycleId, periods[0], periods[1]).blockingGet();
                            items.add(new ChargeInstallmentItem(billCycleId, null, null, null));
                            items.addAll(dataList);
                            // 后续的加上分组item
                            for (int index = 1; index < monthTotalDatas.size(); index++) {
                                data = monthTotalDatas.get(index);
                                billCycleId = data.getMonth().substring(0, 7);
                                items.add(new ChargeInstallmentItem(billCycleId, null, null, null));
                            }
                            return Single.just(items);
                        }
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeInstallmentItem>>() {
                    @Override
                    public void accept(List<ChargeInstallmentItem> items) throws Exception {
                        // An empty result shows the hint and hides both the list and the next-step
                        // bar; a non-empty result does the reverse.
                        findViewById(R.id.empty_hint).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        findViewById(R.id.installment_list).setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                        findViewById(R.id.next_step_layout).setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                        // Clearing before the refresh makes a reload replace the old rows instead
                        // of adding to them.
                        adapter.clearItems();
                        adapter.refreshItems(items, InstallmentChargeAdapter.ACTION_EXPAND, null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure in the chain, including a blocking lookup, ends here with a
                        // log entry and a toast, and the list keeps whatever it showed before.
                        logger.d("getCreditMonthStatistics failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Builds one title per month: the month followed by its bill period in MM.dd-MM.dd form,
     * stored in a map keyed by yyyy-MM that is then passed to the adapter.
     */
    private void bindMonthDescriptions(List<MonthTotalData> monthTotalDatas) {
        Map<String, Pair<String, String>> descriptions = new HashMap<>();
        StringBuilder title = new StringBuilder();
        StringBuilder desc = new StringBuilder();

        for (MonthTotalData data : monthTotalDatas) {
            // Both builders are reused across months and reset at the top of each pass, so no text
            // carries over from the previous month.
            title.setLength(0);
            desc.setLength(0);
            Date cycDate = DateUtils.parseDate(data.getMonth(), "yyyy-MM");
            Date[] periods = computeBillPeriod(cycDate);
            String actDate = DateUtils.formatDate(cycDate, "yyyy年MM月");
            String start = DateUtils.formatDate(periods[0], "MM.dd");
            String end = DateUtils.formatDate(periods[1], "MM.dd");
            title.append(actDate).append("(").append(start).append("-").append(end).append(")");
            String text = isBillIssued(data.getMonth()) ? "已出账单" : "未出账单";
            String moneyTxt = String.format("可分期金额%s元", AppUtils.formatMoney(Math.abs(AppUtils.round2(data.income + data.carryOver - data.expense))));
            desc.append(text).append(moneyTxt);
            Pair<String, String> pair = Pair.create(title.toString(), "");
            descriptions.put(DateUtils.formatDate(cycDate, "yyyy-MM"), pair);
        }
        adapter.setMonthAmounts(descriptions);
    }

    /**
     * Compares today with the parsed month date. For type 0 with billDateInBill 0, and for every
     * type other than 0, the date moves back one day first, so the answer turns true a day
     * earlier; after is strict, so equal instants count as not issued.
     */
    private boolean isBillIssued(String billDate) {
        Calendar now = Calendar.getInstance();
        DateUtils.clearTime(now);
        Calendar billDayCal = Calendar.getInstance();
        DateUtils.clearTime(billDayCal);
        billDayCal.setTime(DateUtils.parseDate(billDate));

        if (creditExtra.getType() == 0) {
            if (creditExtra.getBillDateInBill() == 0) {
                billDayCal.add(Calendar.DATE, -1);
            }
        } else {
            billDayCal.add(Calendar.DATE, -1);
        }
        return now.after(billDayCal);
    }

    /**
     * Returns {start, end} of the bill period for a cycle month. Types 0 and 2 split the period at
     * the bill day, and every other type uses the whole previous calendar month. The time of day
     * comes from the given date, because setTime replaces the fields that clearTime reset.
     */
    public Date[] computeBillPeriod(Date date) {
        int billDate = creditExtra.getBillDate();
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        calendar.setTime(date);
        Date start;
        Date end;
        if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
            // 按账单日划分账期
            if (creditExtra.getBillDateInBill() == 1) {
                // Bill day inside the period: with bill day 5 the period runs from day 6 of the
                // previous month to day 5 of the cycle month. A bill day past the month's length
                // rolls into the next month, since Calendar is lenient by default.
                calendar.set(Calendar.DAY_OF_MONTH, billDate);
                end = calendar.getTime();

                calendar.add(Calendar.MONTH, -1);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                start = calendar.getTime();
            } else {
                // Bill day opens the next period: with bill day 5 the end is day 4 of the cycle
                // month, and stepping back a month and forward a day gives day 5 of the previous
                // month as the start.
                calendar.set(Calendar.DAY_OF_MONTH, billDate);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                end = calendar.getTime();

                calendar.add(Calendar.MONTH, -1);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                start = calendar.getTime();
            }
        } else {
            // 自然月模式，取上一个整月
            calendar.add(Calendar.MONTH, -1);
            // Step back a month and pin day 1 for the start; then one month forward and one day
            // back reaches that month's last day, whatever its length.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            start = calendar.getTime();

            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            end = calendar.getTime();
        }
        return new Date[]{start, end};
    }
}
