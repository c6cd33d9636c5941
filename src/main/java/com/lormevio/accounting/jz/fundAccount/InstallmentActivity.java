/*
 * Lets the user add, change or delete a plan that splits one month's credit card bill into periods
 * that the inputs keep between 1 and 36. New mode starts when a month summary comes in the Intent:
 * a fresh CreditRepayment is built and the splittable amount comes from that summary. Edit mode
 * starts when only an existing repayment comes: the card's CreditExtra is loaded, the form is
 * filled, and the limit is recomputed from the bill period's charges. Text watchers and the count
 * buttons keep the fee and monthly-principal hints current through refreshFeeHint. Saving checks
 * the inputs against maxMoney, writes through CreditChargeManager, reloads the fund account, posts
 * AccountChangedEvent and closes the screen.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.CreditChargeManager;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import static java.lang.Math.abs;

/**
 * Also serves as the click listener for the two count buttons, the date row, the save button and
 * the delete button, which onClick tells apart by view id.
 */
public class InstallmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * createIntent writes these extras and readIntentParams reads them back; which of them are
     * null decides the mode.
     */
    private static final String ACCOUNT_KEY = "PARAM_ACCOUNT";
    private static final String MONTH_TOTAL_DATA_KEY = "PARAM_MONTH_TOTAL_DATA";
    private static final String CREDIT_REPAYMENT_KEY = "PARAM_CREDIT_REPAYMENT";

    /**
     * True only when no month summary but a repayment was passed. It shows the delete button and
     * sends saving to the modify path instead of the add path.
     */
    private boolean editMode;
    /**
     * Upper bound for the amount checked in saveRepayment. In new mode showRemainingAmount sets
     * it; in edit mode loadMaxMoney sets it, and it stays 0 until that result arrives.
     */
    private double maxMoney;
    private View containerView;
    private FundAccount account;
    /**
     * Filled asynchronously and null until the load succeeds, which is why getBillPeriod and
     * loadMaxMoney return early without it.
     */
    private CreditExtra creditExtra;
    private EditText moneyEdit;
    private EditText timesEdit;
    private EditText poundageEdit;
    /**
     * Edit-mode snapshot of the values saveRepayment compares against, to decide whether a change
     * needs confirming.
     */
    private CreditRepayment originalRepayment;
    /**
     * The record being built or edited; every save, modify and delete path mutates and sends this
     * same object.
     */
    private CreditRepayment repayment;

    /**
     * Request code for the date picker; onActivityResult only acts on results carrying it.
     */
    public static final int REQUEST_SELECT_DATE = 0x10;

    /**
     * A null MonthTotalData with a repayment opens edit mode. A non-null MonthTotalData always
     * gives new mode, even with a repayment, because loadCreditExtra replaces that repayment.
     */
    public static Intent createIntent(Context context, MonthTotalData monthTotalData, FundAccount account, CreditRepayment creditRepayment) {
        Intent intent = new Intent(context, InstallmentActivity.class);
        intent.putExtra(MONTH_TOTAL_DATA_KEY, monthTotalData);
        intent.putExtra(ACCOUNT_KEY, account);
        intent.putExtra(CREDIT_REPAYMENT_KEY, creditRepayment);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);
        // Runs before initViews, so the texts set in new mode are written before any text watcher
        // is attached and do not yet call refreshFeeHint.
        readIntentParams(getIntent());
        initViews();
    }

    private void readIntentParams(Intent intent) {
        MonthTotalData monthTotalData = intent.getParcelableExtra(MONTH_TOTAL_DATA_KEY);
        FundAccount account = intent.getParcelableExtra(ACCOUNT_KEY);
        CreditRepayment creditRepayment = intent.getParcelableExtra(CREDIT_REPAYMENT_KEY);
        this.account = account;
        this.repayment = creditRepayment;
        // Example: (summary, null) or (summary, repayment) give new mode; (null, repayment) gives
        // edit mode; (null, null) shows an error toast and calls finish.
        this.editMode = monthTotalData == null && creditRepayment != null;
        if (!editMode) {
            if (monthTotalData == null) {
                showToast("数据异常");
                finish();
            } else {
                updateTitle(DateUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM"));
                loadCreditExtra(DateUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM"));
                showRemainingAmount(monthTotalData);
                // Three periods is the starting count. This also sets the count on the repayment
                // that loadCreditExtra has just created.
                setInstalmentCount(3);
                // Passing an empty string makes updateEmptyHint write the all-zero fee and
                // principal hints until real values are entered.
                updateEmptyHint("");
            }
        } else {
            // The snapshot is taken from the repayment as it came in, before fillRepaymentData
            // shows it, so later edits can be told apart from the stored values.
            backupRepayment();
            loadCreditExtraByRepayment(creditRepayment);
        }
    }

    /*更新Toolbar标题*/
    private void updateTitle(Date date) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Date.getMonth is zero-based, so one is added; a June date gives 6.
        toolbar.setTitle(date.getMonth() + 1 + "月账单分期");
    }

    private void loadCreditExtra(Date month) {
        // The new record gets a random id, the current user, the bill month and the card's fund
        // id. Only the apply date and the user's inputs are still missing before it can be saved.
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(JZApp.getCurrentUserId());
        repayment.setRepaymentMonth(month);
        repayment.setCardId(account.getFundId());
        repayment.setRepaymentType("1");
        addDisposable(DataManager.getInstance().getCreditExtraService().getCreditByFundId(this, account.getFundId())
                .map(new Function<Optional<CreditExtra>, CreditExtra>() {
                    @Override
                    public CreditExtra apply(Optional<CreditExtra> creditExtraOptional) throws Exception {
                        // An empty Optional becomes a NoDataException, so a missing card record
                        // lands in the error consumer and shows the read-failure toast.
                        if (creditExtraOptional.get() == null) {
                            throw new NoDataException();
                        }
                        return creditExtraOptional.get();
                    }
                }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<CreditExtra>() {
                    @Override
                    public void accept(CreditExtra creditExtra) {
                        InstallmentActivity.this.creditExtra = creditExtra;
                        // The default apply date needs the card's bill and due days, so it can
                        // only be computed once the CreditExtra has arrived.
                        showDefaultApplyDate();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getCreditMsgByFundId failed->", throwable);
                        showToast("读取信用卡信息失败!");
                    }
                }));
    }

    /*月账单待还金额 TextView 显示*/
    private void showRemainingAmount(MonthTotalData monthTotalData) {
        // Spending plus extra minus income; for example 1200 + 50 - 250 gives 1000. The absolute
        // value is shown, put in the money field and, passed through round2, becomes maxMoney.
        double totalAmount = monthTotalData.outMoney + monthTotalData.extraMoney - monthTotalData.inMoney;
        TextView repaymentTxt = (TextView) findViewById(R.id.month_out_in);
        repaymentTxt.setText(AppUtils.highlightDefault(this, DateUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM").getMonth() + 1 + "月账单待还金额为%s元", AppUtils.formatMoneyGrouped(abs(totalAmount))));
        ClearEditText money = (ClearEditText) findViewById(R.id.money);
        money.setText(AppUtils.formatMoney(abs(totalAmount)));
        // Puts the cursor after the prefilled amount so typing continues at the end.
        money.setSelection(money.length());
        maxMoney = AppUtils.round2(abs(totalAmount));
    }

    /**
     * 计算默认的分期申请日：还款日和今天中较早的一天
     */
    private void showDefaultApplyDate() {
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        DateUtils.resetTime(cal);
        DateUtils.resetTime(now);

        CreditExtra ce = this.creditExtra;
        int baseDay = ce.getBillDate();
        int repayDay = ce.getPaymentDueDate();
        // For type 2 the due day is taken as nine days after the bill day. Example: bill day 25 in
        // June gives June 25 + 9 = July 4, so repayDay becomes 4.
        if (ce.getType() == 2) {
            cal.setTime(repayment.getRepaymentMonth());
            cal.set(Calendar.DATE, baseDay);
            cal.add(Calendar.DATE, 9);
            repayDay = cal.get(Calendar.DATE);
        }

        Date summarizeTime;
        // Types other than 0 and 2 put the due day inside the repayment month itself.
        if (ce.getType() != 0 && ce.getType() != 2) {
            cal.setTime(repayment.getRepaymentMonth());
            cal.set(Calendar.DATE, repayDay);
        } else {
            // When the bill day comes after the due day, the due date falls in the next month.
            // Example: bill day 25 and due day 4 for June give July 4, while bill day 5 and due
            // day 20 give June 20.
            if (baseDay <= repayDay) {
                cal.setTime(repayment.getRepaymentMonth());
                cal.set(Calendar.DATE, repayDay);
            } else {
                cal.setTime(repayment.getRepaymentMonth());
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, repayDay);
            }
        }

        // The earlier of today and the due date is used: today when it comes first, otherwise the
        // due date.
        if (now.before(cal)) {
            summarizeTime = now.getTime();
        } else {
            summarizeTime = cal.getTime();
        }

        TextView summarize = (TextView) findViewById(R.id.date);
        String date = DateUtils.formatDate(summarizeTime);
        summarize.setText(date);
        // Storing the date lets refreshFeeHint and updateEmptyHint show its day of month instead
        // of the placeholder.
        repayment.setApplyDate(summarizeTime);
        refreshFeeHint();
    }

    /*保存编辑前的分期设置，用于判断是否有修改*/
    private void backupRepayment() {
        // Only the four fields that saveRepayment compares are copied; the id is a fresh random
        // one and is never used for saving.
        originalRepayment = new CreditRepayment(UUID.randomUUID().toString());
        originalRepayment.setRepaymentMoney(repayment.getRepaymentMoney());
        originalRepayment.setInstalmentCount(repayment.getInstalmentCount());
        originalRepayment.setPoundage(repayment.getPoundage());
        originalRepayment.setApplyDate(repayment.getApplyDate());
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        final Toolbar toolbar = (Toolbar) ViewFinder.find(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // With an immersive status bar the toolbar is padded down by the status bar height so its
        // content is not drawn under the bar.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        timesEdit = (EditText) ViewFinder.find(containerView, R.id.times);
        moneyEdit = (EditText) ViewFinder.find(containerView, R.id.money);
        poundageEdit = (EditText) ViewFinder.find(containerView, R.id.poundage);
        // After this point, every text change in these three fields, including changes made in
        // code, runs updateEmptyHint and refreshFeeHint.
        addInputWatcher(timesEdit);
        addInputWatcher(moneyEdit);
        addInputWatcher(poundageEdit);
        ViewFinder.find(containerView, R.id.minus_time).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.add_time).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.ll_date).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.ok).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.delete).setOnClickListener(this);
        // Deleting only makes sense for a stored repayment, so the button is shown in edit mode
        // only.
        ViewFinder.find(containerView, R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    private void addInputWatcher(final EditText editText) {
        /*期数输入框限制在1~36之间，其它输入框按金额格式处理*/
        final String TIMES_TAG = "times";
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the field tagged "times" gets the count check; all other fields are handed
                // to AppUtils.addDecimalWatcher.
                if (editText.getTag().equals(TIMES_TAG)) {
                    String sString = s.toString();
                    if (sString.length() > 0) {
                        double value = AppUtils.parseDateOrMin(sString);
                        if (value < 1) {
                            showToast("期数最小为1");
                            // Setting "1" re-enters this watcher, but the value then passes both
                            // checks, so the reset stops there.
                            timesEdit.setText("1");
                            timesEdit.setSelection(timesEdit.length());
                        } else if (value > 36) {
                            showToast("期数最大为36");
                            // Keeps only the text in front of the change. Example: typing 7 after
                            // "3" gives "37" with start 1, so the field goes back to "3".
                            timesEdit.setText(s.subSequence(0, start));
                            timesEdit.setSelection(timesEdit.length());
                        }
                    }
                } else {
                    AppUtils.addDecimalWatcher(editText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // updateEmptyHint writes zero hints only when this field became empty;
                // refreshFeeHint then overwrites them unless the count or the amount is empty.
                updateEmptyHint(s);
                refreshFeeHint();
            }
        });

    }

    /**
     * 关于本月可分期金额的回溯
     */
    private void loadMaxMoney() {
        CreditExtra creditExtra = this.creditExtra;
        // Without card data there is no bill period, so the limit is left as it is.
        if (creditExtra == null) {
            return;
        }
        final Date repayMonth = repayment.getRepaymentMonth();
        Date[] range = getBillPeriod();
        if (range == null) {
            return;
        }
        final Date startRange = range[0];
        final Date endRange = range[1];
        final String userId = JZApp.getCurrentUserId();
        final String fundId = account.getFundId();
        final BillDataSource billDataSource = DataManager.getInstance().getBillDataSource();
        final CreditChargeManager creditChargeManager = DataManager.getInstance().getCreditChargeManager();
        // The charges summed over the bill period start the total. Inside flatMap the month money
        // and the stored repayment are read with blockingGet, so both nested queries finish before
        // the single total is emitted.
        addDisposable(billDataSource.sumCharges(this, userId, startRange, endRange, fundId, false)
                .flatMap(new Function<Double, SingleSource<Double>>() {
                    @Override
                    public SingleSource<Double> apply(Double aDouble) throws Exception {
                        // Only the second element of the array returned by getCreditMonthMoney is
                        // added to the charge sum.
                        double[] arr = billDataSource.getCreditMonthMoney(asContext(), userId, account, InstallmentActivity.this.creditExtra, repayment.getRepaymentMonth()).blockingGet();
                        Double total = aDouble + arr[1];
                        Optional<CreditRepayment> crOp = creditChargeManager.getCreditRepayment(asContext(), userId, fundId, repayMonth).blockingGet();
                        CreditRepayment creditRepayment = crOp.orNull();
                        // getCreditRepayment gives the month's plain repayment. When an existing
                        // installment is edited, its money is added to the negative total, so what
                        // was already repaid is taken off the amount that can be split, as the
                        // month data does for a new installment.
                        if (editMode && creditRepayment != null) {
                            aDouble = total + creditRepayment.getRepaymentMoney();
                        } else {
                            aDouble = total;
                        }
                        return Single.just(aDouble);
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double aDouble) throws Exception {
                        TextView amountText = (TextView) ViewFinder.find(containerView, R.id.month_out_in);
                        amountText.setText(AppUtils.highlightDefault(asContext(), "账单可分期金额为%s元", AppUtils.formatMoneyGrouped(abs(aDouble))));
                        // The absolute value is both shown and used as maxMoney, so the sign of
                        // the total does not affect the check in saveRepayment.
                        maxMoney = AppUtils.round2(abs(aDouble));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("setRepayMonthMoney failed->", throwable);
                        showToast("读取失败!");
                    }
                }));
    }

    /**
     * 返回本期账单周期的起止日期
     *
     * @return {开始日期, 结束日期}，还款月或信用卡信息为空时返回null
     */
    public Date[] getBillPeriod() {
        Date repayMonth = repayment.getRepaymentMonth();
        // Either value missing makes the period undefined; callers treat null as "leave the limit
        // unchanged".
        if (repayMonth == null || this.creditExtra == null) {
            return null;
        }
        CreditExtra creditExtra = this.creditExtra;
        int billDate = creditExtra.getBillDate();

        Date startRange, endRange;
        Calendar cal = Calendar.getInstance();
        DateUtils.resetTime(cal);

        //将实际还款时间映射到具体日期
        cal.setTime(repayMonth);
        // Example for types 0 and 2 with bill day 10 and a June repayment month: when
        // getBillDateInBill is 1 the period runs from May 11 to June 10, so the bill day itself is
        // included.
        if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
            if (creditExtra.getBillDateInBill() == 1) {
                cal.set(Calendar.DATE, billDate);
                endRange = cal.getTime();
                cal.add(Calendar.MONTH, -1);
                cal.add(Calendar.DATE, 1);
                startRange = cal.getTime();
            } else {
                // Otherwise the period ends the day before the bill day. With bill day 10 that is
                // June 9, and going back one month and forward one day gives a start of May 10.
                cal.set(Calendar.DATE, billDate);
                cal.add(Calendar.DATE, -1);
                endRange = cal.getTime();

                cal.add(Calendar.MONTH, -1);
                cal.add(Calendar.DATE, 1);
                startRange = cal.getTime();
            }
        } else {
            // Other types use the whole previous calendar month's start. For a repayment month
            // held as June 1, the start is May 1 and the end is the day before, May 31.
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, -1);
            startRange = cal.getTime();

            cal.setTime(repayMonth);
            cal.add(Calendar.DATE, -1);
            endRange = cal.getTime();
        }
        return new Date[]{startRange, endRange};
    }

    private void setInstalmentCount(int count) {
        EditText periodsTxt = (EditText) findViewById(R.id.times);
        periodsTxt.setText(String.valueOf(count));
        periodsTxt.setSelection(periodsTxt.length());
        // The count goes into both the field and the repayment, so the stored count matches what
        // is shown even before saving.
        repayment.setInstalmentCount(count);
    }

    private void refreshFeeHint() {
        TextView feeText = (TextView) ViewFinder.find(containerView, R.id.rate_money);
        TextView monthlyText = (TextView) ViewFinder.find(containerView, R.id.repay_month);
        String periodsTxt = timesEdit.getText().toString();
        String moneyTxt = moneyEdit.getText().toString();
        String rateTxt = poundageEdit.getText().toString();
        // Without both a count and an amount no principal can be computed, so whatever hints are
        // shown stay unchanged.
        if (TextUtils.isEmpty(periodsTxt) || TextUtils.isEmpty(moneyTxt)) {
            return;
        }
        int period = Integer.valueOf(periodsTxt);
        double money = AppUtils.parseDateOrMin(moneyTxt);
        double fee = 0;
        if (!TextUtils.isEmpty(rateTxt)) {
            fee = AppUtils.parseDateOrMin(rateTxt);
        }
        // The poundage field is a fee per period. Example: amount 3000, fee 18 and 12 periods give
        // a monthly rate of 18 / 3000 * 100 = 0.6%, a fee total of 216 and a monthly principal of
        // 250. An amount of 0 shows a fixed 0.0% so there is no division by zero.
        feeText.setText(AppUtils.highlightArgs(this, "手续费率为%s/月，手续费合计%s元",
                new Object[]{(money == 0) ? "0.0%" : AppUtils.formatMoneyGrouped(AppUtils.roundDouble(2, (fee / money) * 100)).concat("%"), AppUtils.formatMoneyGrouped(period * fee)}));
        // Without an apply date the day-of-month slot shows a placeholder word instead of a
        // number.
        String date = repayment.getApplyDate() == null ? "申请" : String.valueOf(repayment.getApplyDate().getDate());
        String divideMoney = AppUtils.formatMoneyGrouped(AppUtils.roundDouble(2, money / period));
        monthlyText.setText((fee == 0) ?
                AppUtils.highlightArgs(this, "每月%s日将生成分期本金%s元", new Object[]{date, divideMoney})
                : AppUtils.highlightArgs(this, "每月%s日将生成分期本金%s元和手续费%s元",
                new Object[]{date, divideMoney, AppUtils.formatMoneyGrouped(AppUtils.roundDouble(2, fee))}));
    }

    private void updateEmptyHint(CharSequence s) {
        // Only an empty text resets the hints; a non-empty change leaves them for refreshFeeHint.
        if (TextUtils.isEmpty(s.toString())) {
            TextView feeText = (TextView) findViewById(R.id.rate_money);
            TextView monthlyText = (TextView) findViewById(R.id.repay_month);
            String date = repayment.getApplyDate() == null ? "申请" : String.valueOf(repayment.getApplyDate().getDate());
            String info2 = String.format("每月%s日将生成分期本金0.00元和手续费0.00元", date);
            String info1 = "手续费率为0.0%/月，手续费合计0.00元";
            feeText.setText(info1);
            monthlyText.setText(info2);
        }
    }

    //编辑模式下执行
    private void loadCreditExtraByRepayment(CreditRepayment repayment) {
        final String fundId = repayment.getCardId();
        Context context = this.asContext();
        addDisposable(DataManager.getInstance().getCreditExtraService().getCreditByFundId(context, fundId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<CreditExtra>>() {
                    @Override
                    public void accept(Optional<CreditExtra> creditExtraOptional) throws Exception {
                        // An empty Optional ends the screen with an error toast, since the form
                        // cannot be filled without card data.
                        creditExtra = creditExtraOptional.orNull();
                        if (creditExtra == null) {
                            InstallmentActivity.this.showToast("数据异常");
                            finish();
                        } else
                            fillRepaymentData();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getCreditByFundId failed->", throwable);
                        showToast("读取信用卡信息失败!");
                    }
                }));

    }

    private void fillRepaymentData() {
        if (repayment == null) {
            logger.d("mCreditRepay is null");
            finish();
        } else {
            moneyEdit.setText(AppUtils.formatMoney(repayment.getRepaymentMoney()));
            moneyEdit.setSelection(moneyEdit.length());
            double poundage = repayment.getPoundage();
            // A stored fee of 0 is derived from the rate instead. Example: rate 0.06, amount 3000
            // and 12 periods give 0.06 * 3000 / 12 = 15.
            if (poundage == 0) {
                poundage = repayment.getPoundageRate() * repayment.getRepaymentMoney() / repayment.getInstalmentCount();
            }
            poundageEdit.setText(AppUtils.formatMoney(poundage));
            poundageEdit.setSelection(poundageEdit.length());
            TextView dateText = (TextView) ViewFinder.find(containerView, R.id.date);
            dateText.setText(DateUtils.formatDate(repayment.getApplyDate()));
            // Filling the fields runs the text watchers, so the hints are recomputed along the
            // way; the explicit refreshFeeHint after this covers the final state.
            setInstalmentCount(repayment.getInstalmentCount());
            refreshFeeHint();
            // Only edit mode reaches this, so only edit mode recomputes the limit from the bill
            // period; new mode keeps the amount from the month summary.
            loadMaxMoney();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.add_time:
                changeInstalmentCount(true);
                break;
            case R.id.minus_time:
                changeInstalmentCount(false);
                break;
            case R.id.ok:
                saveRepayment();
                break;
            case R.id.ll_date:
                // A missing apply date is passed as 0 milliseconds, together with the repayment
                // month, the card data and the current time, to the date picker.
                long applyDate = repayment.getApplyDate() == null ? 0 : repayment.getApplyDate().getTime();
                long month = repayment.getRepaymentMonth().getTime();
                startActivityForResult(CreditSelDateActivity.createIntent(this, creditExtra, month, applyDate, 1, new Date().getTime()), REQUEST_SELECT_DATE);
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_DATE && resultCode == Activity.RESULT_OK) {
            // The picked date replaces the apply date and refreshes the hints. A result without
            // the extra falls back to 0, which is the epoch.
            long time = data.getLongExtra("RESULT_REFUND_DATE", 0);
            Date date = new Date(time);
            TextView dateText = (TextView) ViewFinder.find(containerView, R.id.date);
            dateText.setText(DateUtils.formatDate(date));
            repayment.setApplyDate(date);
            refreshFeeHint();
        }
    }

    private void changeInstalmentCount(boolean increase) {
        String periodStr = timesEdit.getText().toString();
        // Decreasing an empty field does nothing; increasing an empty field treats it as 0, so the
        // count becomes 1.
        if (increase || !TextUtils.isEmpty(periodStr)) {
            int number;
            if (increase && TextUtils.isEmpty(periodStr)) {
                periodStr = "0";
            }
            number = Integer.valueOf(periodStr);
            if (increase) {
                ++number;
            } else {
                --number;
            }
            // The count is clamped to 1..36 with a toast, matching the bounds the text watcher
            // applies to typed input.
            if (number < 1) {
                showToast("期数不能小于1");
                number = 1;
            }

            if (number > 36) {
                showToast("期数不能大于36");
                number = 36;
            }
            // Setting the text also runs the watcher, which refreshes the hints as well.
            timesEdit.setText(String.valueOf(number));
            timesEdit.setSelection(timesEdit.length());
            refreshFeeHint();
        }
    }


    private void confirmDelete() {
        new ConfirmDialog(this).setMessage("您确定要删除此分期设置吗?删除后先前生前的分期本金和手续费流水将被一并删除哦?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A false flag makes modifyOrDeleteRepayment delete the stored repayment
                        // rather than modify it.
                        modifyOrDeleteRepayment(false);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void saveRepayment() {
        double maxMoney = this.maxMoney;
        String periodsTxt = timesEdit.getText().toString();
        String moneyTxt = moneyEdit.getText().toString();
        String rateTxt = poundageEdit.getText().toString();
        int period;
        double money;
        double fee = 0;
        // The checks run in order: count, non-zero amount, amount within maxMoney, apply date.
        // Values are written into the repayment as each check passes, so a later failing check
        // leaves the earlier values already updated.
        if (TextUtils.isEmpty(periodsTxt)) {
            showToast("请输入期数");
            return;
        } else {
            period = Integer.valueOf(periodsTxt);
            repayment.setInstalmentCount(period);
        }
        if (TextUtils.isEmpty(moneyTxt) || AppUtils.parseDateOrMin(moneyTxt) == 0) {
            showToast("请输入有效金额");
            return;
        } else {
            // The amount is rounded with round2 before both the limit check and the comparison
            // with the snapshot, so both use the stored form.
            money = AppUtils.round2(AppUtils.parseDateOrMin(moneyTxt));
            if (money > maxMoney) {
                showMaxExceeded(maxMoney);
                return;
            } else
                repayment.setRepaymentMoney(money);
        }
        // The apply date must be set. It is filled by showDefaultApplyDate, by fillRepaymentData or by
        // the date picker.
        if (repayment.getApplyDate() == null) {
            showToast("请选择分期申请日");
            return;
        }
        if (!TextUtils.isEmpty(rateTxt)) {
            fee = AppUtils.parseDateOrMin(rateTxt);
            // The stored rate is the fee divided by the amount, passed through round2; an empty
            // fee field stores a fee of 0 and a rate of 0.
            double rate = AppUtils.round2(fee / money);
            repayment.setPoundage(fee);
            repayment.setPoundageRate(rate);

        } else {
            repayment.setPoundage(fee);
            repayment.setPoundageRate(0d);
        }
        if (editMode) {
            // An unchanged edit is saved at once without the confirmation dialog; any difference
            // in count, amount, fee or apply date asks first.
            if (period == originalRepayment.getInstalmentCount() && money == originalRepayment.getRepaymentMoney()
                    && fee == originalRepayment.getPoundage() && repayment.getApplyDate().equals(originalRepayment.getApplyDate())) {
                modifyOrDeleteRepayment(true);
            } else {
                confirmModify();
            }
        } else {
            addRepayment();
        }
    }

    private void showMaxExceeded(double maxMoney) {
        // getMonth is zero-based, so one is added for display; the limit appears twice in the
        // message.
        int month = repayment.getRepaymentMonth().getMonth() + 1;
        CharSequence moneyTxt = AppUtils.formatMoneyGrouped(maxMoney);
        String message = String.format("您%s月账单可分期金额为%s元,分期金额须≤%s哦!", month, moneyTxt, moneyTxt);
        new ConfirmDialog(this).setMessage(message).setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void confirmModify() {
        new ConfirmDialog(this).setMessage("若修改分期还款，则先前生成的相关流水将被删除并根据新的设置重新生成哦，确定修改吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyOrDeleteRepayment(true);
                        dialog.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void addRepayment() {
        // addCreditRepayment emits a count; only a positive count goes on to reload the fund
        // account, while 0 or less throws and reaches the failure toast.
        addDisposable(DataManager.getInstance().getCreditChargeManager().addCreditRepayment(this, repayment, null)
                .flatMap(new Function<Integer, Single<Optional<FundAccount>>>() {
                    @Override
                    public Single<Optional<FundAccount>> apply(Integer integer) {
                        if (integer > 0) {
                            String fundId = creditExtra.getFundAccount().getFundId();
                            return DataManager.getInstance().getFundAccountService().getFundAccount(asContext(), JZApp.getCurrentUserId(), fundId);
                        } else {
                            throw new RuntimeException("addCreditRepayment failed!");
                        }
                    }
                }).map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> fundAccountOptional) throws Exception {
                        // An empty Optional becomes a NoDataException, so a saved record whose
                        // account cannot be reloaded is reported as a failure.
                        if (fundAccountOptional.get() == null) {
                            throw new NoDataException();
                        }
                        return fundAccountOptional.get();
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) {
                        // On success a delayed sync is started and an AccountChangedEvent carrying
                        // the reloaded account is posted before the screen closes.
                        if (fundAccount != null) {
                            showToast("添加成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new AccountChangedEvent(fundAccount, 1));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("addCreditRepayment failed->", throwable);
                        showToast("添加失败!");
                    }
                }));
    }

    private void modifyOrDeleteRepayment(final boolean modify) {
        // One call handles both cases: a true flag modifies and a false flag deletes. The same
        // positive-count check and account reload as in addRepayment follow.
        addDisposable(DataManager.getInstance().getCreditChargeManager().modifyOrDeleteCreditRepayment(this, repayment, null, modify)
                .flatMap(new Function<Integer, Single<Optional<FundAccount>>>() {
                    @Override
                    public Single<Optional<FundAccount>> apply(Integer integer) {
                        if (integer > 0) {
                            String fundId = creditExtra.getFundAccount().getFundId();
                            // Reads the account with the application context and the current
                            // user's id, using the fund id from the loaded CreditExtra.
                            return DataManager.getInstance().getFundAccountService().getFundAccount(getApplication(), JZApp.getCurrentUser().getUserId(), fundId);
                        } else {
                            throw new RuntimeException("modifyOrDeleteCreditRepayment failed!");
                        }
                    }
                }).map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> fundAccountOptional) throws Exception {
                        if (fundAccountOptional.get() == null) {
                            throw new NoDataException();
                        }
                        return fundAccountOptional.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) {
                        if (fundAccount != null) {
                            JZApp.doDelaySync();
                            // The same flag picks the success and failure toast texts, so the user
                            // sees whether the modify or the delete went through.
                            showToast(modify ? "修改成功" : "删除成功");
                            JZApp.getEBus().post(new AccountChangedEvent(fundAccount, 1));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("modifyOrDeleteCreditRepayment failed->", throwable);
                        showToast(modify ? "修改失败" : "删除失败");
                    }
                }));
    }
}
