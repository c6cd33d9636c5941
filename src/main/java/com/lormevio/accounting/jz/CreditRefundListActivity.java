/*
 * Lists a credit-style fund account's repayments month by month, labelling each one not yet
 * billed, partly repaid or fully repaid. onCreate reads the CreditExtra and FundAccount from the
 * intent, sets up the list and its click handler, then starts loading. loadMonthStatistics works
 * out each row's label per month and hands RefundItem rows to BillAdapter for display. Tapping a
 * row looks up the charge behind that repayment and opens CreditRefundActivity for it, and any
 * AccountChangeEvent on the app event bus closes the screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CreditRefundListActivity extends BaseActivity {

    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    /**
     * Builds the launch intent. Both extras are Parcelable and must be non-null, because
     * parseIntent closes the screen when either is missing.
     */
    public static Intent createIntent(Context context, CreditExtra creditExtra, FundAccount account) {
        Intent intent = new Intent(context, CreditRefundListActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    /**
     * Set once in parseIntent and read by loading, click handling and isBillIssued; creditExtra
     * supplies the bill date used to decide whether a bill is issued.
     */
    private CreditExtra creditExtra;
    private FundAccount account;
    private BillAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_list);

        parseIntent(getIntent());
        initViews();
        loadMonthStatistics();
        // Any AccountChangeEvent posted while this screen is alive closes it instead of reloading
        // the list.
        addDisposable(JZApp.getEBus().toObservable().k(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangeEvent){
                    finish();
                }
            }
        }));
    }

    /**
     * Both extras are required; when either is absent the user sees a data-error toast and the
     * activity is asked to finish.
     */
    private void parseIntent(Intent intent) {
        creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (creditExtra == null || account == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView listView = findViewById(R.id.refund_list);
        adapter = new BillAdapter(this);
        listView.setAdapter(adapter);
        // The clicked position indexes straight into the adapter's data, which holds the rows in
        // the order the success consumer received them.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RefundItem item = adapter.getData().get(position);
                // Each row holds a repayment, but the editor is opened by the id of that
                // repayment's charge. No result becomes DataNotFoundException, which is reported
                // by the error consumer below.
                addDisposable(dataManager.getCreditRepaymentService().getRepaymentCharge(getContext(), account.getFundId(), item.repayment.getRepaymentId()).h(new Function<Result<UserCharge>, UserCharge>() {
                    @Override
                    public UserCharge apply(Result<UserCharge> userChargeResult) throws Exception {
                        if (!userChargeResult.isPresent())
                            throw new DataNotFoundException();
                        return userChargeResult.get();
                    }
                }).a(JZApp.workerSThreadChange()).a(new Consumer<UserCharge>() {
                    @Override
                    public void accept(UserCharge charge) throws Exception {
                        // CreditRefundActivity is opened by the charge id, with null passed in the
                        // CreditExtra slot.
                        startActivity(CreditRefundActivity.createIntent(getContext(), null, account, charge.getChargeId()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        log.d("getRepaymentCharge failed->", throwable);
                    }
                }));
            }
        });

    }

    /**
     * Builds the rows from this credit extra's month totals. For each month it removes that
     * month's planned repayment from the outgoing total and takes the absolute difference of
     * incoming and outgoing money as the amount to repay. It then walks the month's repayments
     * with a running sum: a repayment is not yet billed when its month's bill is not issued,
     * otherwise partly repaid while the sum is below the amount and fully repaid once it reaches
     * it.
     */
    private void loadMonthStatistics() {
        final Context context = getContext();
        final String userId = JZApp.getCurrentUserId();
        addDisposable(dataManager.getChargeService().getCreditMonthStatistics(context, creditExtra, null, isCreditAccount()).l().i(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
            @Override
            public ObservableSource<MonthTotalData> apply(List<MonthTotalData> monthTotalData) throws Exception {
                return Observable.fromIterable(monthTotalData);
            }
        }).i(new Function<MonthTotalData, ObservableSource<RefundItem>>() {
            @Override
            public ObservableSource<RefundItem> apply(MonthTotalData monthTotalData) throws Exception {
                Date month = AppUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM");
                CreditRepayment planRepayment = dataManager.getCreditRepaymentService().getMonthRepaymentPlan(context, userId, account.getFundId(), month).d().orNull();
                // The plan amount is taken off outMoney in place on the MonthTotalData object, so
                // the consumption figure on the next lines excludes it.
                if (planRepayment != null)
                    monthTotalData.outMoney -= planRepayment.getRepaymentMoney();
                List<CreditRepayment> repayments = dataManager.getCreditRepaymentService().getMonthRepayments(context, userId, account.getFundId(), month).d();
                // Example: inMoney 0 and outMoney 1000 after the plan is removed give totalConsume
                // 1000; repayments of 400 then 600 bring the running sum to 400, below 1000, then
                // 1000, not below, so a billed month gets one partly repaid row and one fully
                // repaid row.
                double totalConsume = Math.abs(monthTotalData.inMoney - monthTotalData.outMoney);
                double totalRefunded = 0.0;
                List<RefundItem> items = new ArrayList<>();
                for (CreditRepayment repayment : repayments) {
                    totalRefunded += repayment.getRepaymentMoney();
                    RefundItem item;
                    // The issued check decides first in both branches, so an unissued bill is
                    // labelled not yet billed whatever has been repaid.
                    if (totalRefunded < totalConsume) {
                       if (!isBillIssued(repayment.getRepaymentMonth())){
                           item = new RefundItem(repayment, "未出账单");
                       } else {
                           item = new RefundItem(repayment, "部分还款");
                       }
                    } else {
                        if (!isBillIssued(repayment.getRepaymentMonth())){
                            item = new RefundItem(repayment, "未出账单");
                        } else {
                            item = new RefundItem(repayment, "全部还清");
                        }
                    }
                    items.add(item);
                }
                // Rows come out in the reverse of the order getMonthRepayments returned them for
                // that month.
                Collections.reverse(items);
                return Observable.fromIterable(items);
            }
        }).N().a(JZApp.workerSThreadChange()).a(new Consumer<List<RefundItem>>() {
            @Override
            public void accept(List<RefundItem> refundItems) throws Exception {
                // An empty result swaps the list for the empty hint without touching the adapter,
                // so the adapter keeps whatever rows it already held.
                if (refundItems.isEmpty()) {
                    findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.refund_list).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.empty_hint).setVisibility(View.GONE);
                    findViewById(R.id.refund_list).setVisibility(View.VISIBLE);
                    adapter.updateData(refundItems, false);
                }
            }
        }, new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("读取数据失败");
                log.d("getCreditMonthStatistics failed->", throwable);
            }
        }));
    }

    /**
     * True when the account's parent fund id is "3"; the result goes to getCreditMonthStatistics,
     * and isBillIssued repeats the same test.
     */
    private boolean isCreditAccount() {
        return account.getParent().getFundId().equals("3");
    }

    /**
     * Decides whether the bill for the given month is issued as of today. It keeps the month's
     * year and month, sets the day to the credit extra's bill date, then moves one day earlier for
     * a "3" parent whose getBillDateInBill() is 0, or one month later for any other parent. The
     * bill counts as issued once today, with its time cleared, is after that point. Example: a
     * March month with bill date 10 gives March 9 in the first case and April 10 for other
     * parents.
     */
    private boolean isBillIssued(Date month) {
        Calendar now = Calendar.getInstance();
        AppUtils.clearTime(now);
        Calendar startIssueDate = Calendar.getInstance();
        AppUtils.clearTime(startIssueDate);
        startIssueDate.setTime(month);
        // Calendar is lenient by default, so a bill date past the month's last day rolls into the
        // next month; 31 in a 30-day month becomes the 1st of the following one.
        startIssueDate.set(Calendar.DATE, creditExtra.getBillDate());
        if (account.getParent().getFundId().equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                startIssueDate.add(Calendar.DATE, -1);
            }
        } else {
            startIssueDate.add(Calendar.MONTH, 1);
        }
        return now.after(startIssueDate);
    }

    /**
     * Renders each RefundItem. The icon, month caption and date prefix are all chosen by comparing
     * stateText with the labels loadMonthStatistics assigns, so those strings must stay identical
     * in both places.
     */
    static class BillAdapter extends BaseListAdapter<RefundItem> {

        public BillAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views handed back through convertView are reused; all four child views are rebound
            // below, so nothing from a previous row remains visible.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_credit_refund_list_item, parent, false);
            }
            JZImageView stateView = convertView.findViewById(R.id.bill_state);
            TextView monthView = convertView.findViewById(R.id.bill_month);
            TextView moneyView = convertView.findViewById(R.id.bill_money);
            TextView dateView = convertView.findViewById(R.id.bill_date);
            RefundItem item = getData().get(position);
            String stateText = item.stateText;
            if (stateText.equals("未出账单")) {
                stateView.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_bill_not_expire").setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_primary)));
            } else if (stateText.equals("部分还款")) {
                stateView.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_bill_part_refund").setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_third)));
            } else {
                // Any label other than the two above, fully repaid included, gets this icon and
                // colour.
                stateView.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_bill_all_refund").setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_second)));
            }
            String time = AppUtils.formatDate(item.repayment.getRepaymentMonth(), "MM月");
            // The caption is the two-digit month followed by not billed or billed, so partly and
            // fully repaid rows both read as billed.
            monthView.setText(stateText.equals("未出账单") ? (time + "未出账单") : (time + "已出账单"));
            moneyView.setText(AppUtils.formatMoney(item.repayment.getRepaymentMoney()));
            String datePrefix;
            // Only fully repaid rows present the apply date as the payoff date; every other row
            // presents it as the repayment date.
            if (stateText.equals("全部还清")) {
                datePrefix = "还清日期： %s";
            } else {
                datePrefix = "还款日期： %s";
            }
            dateView.setText(String.format(datePrefix, AppUtils.formatDay(item.repayment.getApplyDate())));
            return convertView;
        }
    }

    /**
     * Initialised when the activity object is constructed, before onCreate, so the click handler
     * and month loading can both use it.
     */
    DataManager dataManager = DataManager.getInstance();

    /**
     * One list row: a repayment paired with the state label chosen in loadMonthStatistics, which
     * BillAdapter reads back to pick the row's icon and captions.
     */
    static class RefundItem {
        CreditRepayment repayment;
        String stateText;

        public RefundItem(CreditRepayment repayment, String stateText) {
            this.repayment = repayment;
            this.stateText = stateText;
        }
    }

}
