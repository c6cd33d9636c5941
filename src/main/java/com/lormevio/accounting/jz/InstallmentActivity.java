/*
 * Runs a screen that adds, edits or deletes an instalment plan for one fund account's bill month.
 * The intent supplies the account and an optional charge id. Without an id, a new record is built
 * and the account's credit data is loaded to pick a default month. With an id, the stored record
 * is loaded, its count, money and poundage are copied, and it is shown. Text watchers, the month
 * picker and the date screen all write to the same working record and refresh the summary lines.
 * Submitting checks the fields, then the apply date, then the outstanding bill amount before it
 * adds, modifies or refuses.
 */
package com.lormevio.accounting.jz;

import a.a.ag;
import a.a.al;
import a.a.f.g;
import a.a.f.h;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.k.m;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewUtils;
import com.lormevio.accounting.b.BillStatisticsManager;
import com.lormevio.accounting.b.ChargeRepository;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.AccountChangeEvent;
import com.lormevio.accounting.d.ConfirmDialog2;
import com.lormevio.accounting.d.MonthPickerDialog;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.e.DataNotFoundException;
import com.lormevio.accounting.g.AppUtils;
import com.lormevio.accounting.g.Result;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Works on one CreditRepayment at a time. Clicks, picker callbacks and asynchronous repository
 * results all read and change that record, so each step checks for the month and credit data it
 * needs first.
 */
public class InstallmentActivity extends BaseActivity implements View.OnClickListener, MonthPickerDialog.MonthPickListener {
    private static final String ACCOUNT_EXTRA_KEY = "PARAM_ACCOUNT";
    private static final String CHARGE_ID_EXTRA_KEY = "PARAM_CHARGE_ID";
    /**
     * Request code for the apply-date screen; onActivityResult reads the picked date only for this
     * code with RESULT_OK.
     */
    public static final int REQUEST_CODE_DATE = 0x10;

    /**
     * A null or empty chargeId opens the screen in add mode; any other value is looked up as an
     * existing instalment record.
     */
    public static Intent newIntent(Context context, FundAccount fundAccount, String chargeId) {
        Intent intent = new Intent(context, InstallmentActivity.class);
        intent.putExtra(ACCOUNT_EXTRA_KEY, fundAccount);
        intent.putExtra(CHARGE_ID_EXTRA_KEY, chargeId);
        return intent;
    }

    private FundAccount fundAccount;
    private boolean isEditMode;
    private String chargeId;
    private EditText timesEdit;
    private EditText moneyEdit;
    private EditText poundageEdit;
    /**
     * creditRepayment is the record that is shown and saved. originalRepayment exists only in edit
     * mode and keeps the loaded count, money and poundage, so submit can tell whether anything
     * changed.
     */
    private CreditRepayment creditRepayment, originalRepayment;
    private View rootView;
    /**
     * Created lazily by whichever of showMonthPicker or onMonthPicked runs first, so a month set
     * in code is already selected when the picker opens.
     */
    private MonthPickerDialog monthPickerDialog;

    /**
     * Sets up the layout and views before branching on the mode, because both branches write into
     * the views. Edit mode does not call loadCreditExtra, so the month and credit data come only
     * from the loaded record.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);
        parseIntent(getIntent());
        // parseIntent finishes when the extras are missing; returning here keeps the set-up from
        // reading the null account.
        if (isFinishing()) {
            return;
        }
        initViews();
        if (!isEditMode) {
            initNewRepayment();
        } else {
            // If the lookup finds nothing, a toast is shown and the form stays empty; the
            // apply-date button then does nothing because the record has no month.
            addDisposable(DataManager.getInstance().getChargeRepository().getCreditRepayment(this, chargeId)
                    .a(JZApp.workerSThreadChange())
                    .e(new g<Result<CreditRepayment>>() {
                        @Override
                        public void accept(Result<CreditRepayment> result) {
                            if (!result.isPresent()) {
                                showToast("读取失败!");
                                return;
                            }
                            creditRepayment = result.get();
                            // The snapshot is taken before binding so it holds the stored values
                            // rather than anything typed later.
                            snapshotRepayment();
                            bindRepayment();
                        }
                    }));
        }
    }

    private void parseIntent(Intent intent) {
        fundAccount = intent.getParcelableExtra(ACCOUNT_EXTRA_KEY);
        chargeId = intent.getStringExtra(CHARGE_ID_EXTRA_KEY);
        // Needs an account in both modes, as the bill period, the available amount and the submit
        // read it. A non-empty charge id switches to edit mode.
        if (fundAccount == null) {
            showToast("数据异常");
            finish();
            return;
        } else {
            isEditMode = !TextUtils.isEmpty(chargeId);
        }
    }

    private void initNewRepayment() {
        // A new record gets a random UUID as its id and the current user's id; the month, credit
        // data, apply date and amounts are filled in later.
        creditRepayment = new CreditRepayment(UUID.randomUUID().toString());
        creditRepayment.setUserId(JZApp.getCurrentUserId());
        // Loads asynchronously; when it finishes it sets the credit data and then the default
        // month, which starts the available-amount refresh.
        loadCreditExtra(fundAccount.getFundId());
        // The default count of 3 goes into the field and, in add mode, into the record.
        setInstalmentCount(3);
        // Passing an empty string makes updateDefaultSummary write the zero-fee texts before any
        // field is filled in.
        updateDefaultSummary("");
    }

    /**
     * Gets its own random id; only the three values that submit compares against are copied.
     */
    private void snapshotRepayment() {
        originalRepayment = new CreditRepayment(UUID.randomUUID().toString());
        originalRepayment.setRepaymentMoney(creditRepayment.getRepaymentMoney());
        originalRepayment.setInstalmentCount(creditRepayment.getInstalmentCount());
        originalRepayment.setPoundage(creditRepayment.getPoundage());
    }

    private void initViews() {
        rootView = findViewById(R.id.container_view);
        setSupportActionBar((Toolbar) ViewUtils.findView(rootView, R.id.toolbar));

        timesEdit = (EditText) ViewUtils.findView(rootView, R.id.times);
        moneyEdit = (EditText) ViewUtils.findView(rootView, R.id.money);
        poundageEdit = (EditText) ViewUtils.findView(rootView, R.id.poundage);

        // The same watcher is attached to all three fields; it tells the count field apart by its
        // view tag.
        bindAmountWatcher(timesEdit);
        bindAmountWatcher(moneyEdit);
        bindAmountWatcher(poundageEdit);

        ViewUtils.findView(rootView, R.id.ll_month).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.minus_time).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.add_time).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.ll_date).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.ok).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.delete).setOnClickListener(this);

        // Delete only makes sense for a stored record, so the button is hidden in add mode.
        ViewUtils.findView(rootView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    /**
     * On each change, the count field is kept within 1 to 36. After any change, the default texts
     * are restored if the field is now empty, and the full summary is recomputed.
     */
    private void bindAmountWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getTag().equals("times")) {
                    String string = s.toString();
                    if (string.length() > 0) {
                        // The count is parsed as a double, so a value such as "0" hits the lower
                        // limit and the field is reset to "1".
                        double i = Double.valueOf(string);
                        if (i < 1) {
                            showToast("期数最小为1");
                            timesEdit.setText("1");
                            timesEdit.setSelection(timesEdit.length());
                        } else if (i > 36) {
                            showToast("期数最大为36");
                            // 超出上限时去掉本次输入的内容
                            timesEdit.setText(s.subSequence(0, start));
                            timesEdit.setSelection(timesEdit.length());
                        }
                    }
                } else {
                    AppUtils.limitDecimalInput(moneyEdit);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When a field is cleared, refreshSummary returns early because one field is
                // empty, so the default texts written just before remain on screen.
                updateDefaultSummary(s);
                refreshSummary();
            }
        });
    }

    private boolean isCreditCardAccount() {
        // Accounts whose parent fund id is "3" take the credit-card paths in getBillPeriod and
        // getRepayPeriod and when the date screen is opened.
        return "3".equals(fundAccount.getParent().getFundId());
    }

    /**
     * Only the year and month of the date are used. Going through onMonthPicked updates the label,
     * the record, the available amount and the picker, the same as a user pick.
     */
    private void setMonthFromDate(Date date) {
        Calendar ca = Calendar.getInstance();
        AppUtils.clearTime(ca);
        ca.setTime(date);
        onMonthPicked(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH));
    }

    /**
     * 刷新月份支出和可用金额
     */
    private void refreshAvailableAmount() {
        // Each guard returns without touching the view, so the text keeps its last value until a
        // month and credit data are both present.
        final Date month = creditRepayment.getRepaymentMonth();
        if (month == null) return;
        final CreditExtra creditExtra = creditRepayment.getCreditExtra();
        if (creditExtra == null) return;
        final Date[] billPeriod = getBillPeriod();
        if (billPeriod == null) return;
        final Date from = billPeriod[0];
        final Date to = billPeriod[1];

        final String userId = JZApp.getCurrentUserId();
        final String fundId = fundAccount.getFundId();
        final BillStatisticsManager billStatistics = DataManager.getInstance().getBillStatisticsManager();
        final ChargeRepository chargeRepository = DataManager.getInstance().getChargeRepository();
        // The function passed after the period query adds the second entry of the instalment
        // statistics array to the period total. In add mode it also adds back the money of a
        // repayment already stored for that month.
        addDisposable(billStatistics.getChargeInCreditBillPeriod(this, userId, from, to, fundId, false)
                .a(new h<Double, al<Double>>() {
                    @Override
                    public al<Double> apply(Double orgAmount) throws Exception {
                        double[] statisticsChargeResult = billStatistics.getInstalmentStatistics(getContext(), userId, fundAccount, creditRepayment.getCreditExtra(), creditRepayment.getRepaymentMonth()).d();
                        // Example: a period total of -1000 and a second entry of 200 give -800. In
                        // add mode, a stored repayment of 300 for the month brings it to -500.
                        double realAvailableAmount = statisticsChargeResult[1] + orgAmount;

                        Result<CreditRepayment> result = chargeRepository.getCreditRepaymentByMonth(getContext(), userId, fundId, month).d();
                        CreditRepayment dbRepay = result.orNull();
                        if (!isEditMode && dbRepay != null) {
                            realAvailableAmount += dbRepay.getRepaymentMoney();
                        }
                        return ag.b(realAvailableAmount);
                    }
                })
                .a(JZApp.workerSThreadChange())
                .a(new g<Double>() {
                    @Override
                    public void accept(Double realAmount) throws Exception {
                        // Only a negative total counts as an amount that can be paid in
                        // instalments. A positive total is shown as 0, and -800 is shown as 800.
                        if (realAmount > 0) realAmount = 0D;
                        TextView viewById = ViewUtils.findView(rootView, R.id.month_out_in);
                        viewById.setText(AppUtils.formatHighlight(getContext(), "账单可分期金额为%s元", AppUtils.formatMoney(Math.abs(realAmount))));
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("setRepayMonthMoney failed->", throwable);
                        showToast("读取失败!");
                    }
                }));
    }

    /**
     * Returns null when the month or credit data is missing; callers treat that as "nothing to
     * compute" and stop. Times are cleared so the bounds fall on whole days.
     */
    public Date[] getBillPeriod() {
        final Date month = creditRepayment.getRepaymentMonth();
        final CreditExtra creditExtra = creditRepayment.getCreditExtra();
        if (month == null) return null;
        if (creditExtra == null) return null;
        final int billDate = creditRepayment.getCreditExtra().getBillDate();

        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        calendar.setTime(month);
        final Date from, to;
        if (isCreditCardAccount()) {
            //信用卡
            if (creditRepayment.getCreditExtra().getBillDateInBill() == 1) {
                //账单日记入本期 账单周期为上个月的下一个账单日~本期账单日
                calendar.set(Calendar.DATE, billDate);
                to = calendar.getTime();
                calendar.add(Calendar.MONTH, -1);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                from = calendar.getTime();
            } else {
                //账单日不记入本期 账单周期为上个月的账单日~本期账单日的前一天
                calendar.set(Calendar.DATE, billDate);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                to = calendar.getTime();
                calendar.add(Calendar.MONTH, -1);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                from = calendar.getTime();
            }
        } else {
            //非信用卡 账单周期为本月一号~本月最后一天
            calendar.set(Calendar.DATE, 1);
            from = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            to = calendar.getTime();
        }
        return new Date[]{from, to};
    }

    /**
     * Gives the span in which the apply date must fall: from the bill day to the payment due day.
     * Submit checks the apply date against it and refuses when today is before its start.
     */
    private Date[] getRepayPeriod(Date month) {
        final CreditExtra creditExtra = creditRepayment.getCreditExtra();
        if (month == null) return null;
        if (creditExtra == null) return null;
        final int billDate = creditRepayment.getCreditExtra().getBillDate();
        final int paymentDueDate = creditRepayment.getCreditExtra().getPaymentDueDate();

        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        calendar.setTime(month);
        //还款周期
        if (!isCreditCardAccount()) { //账单月添加一月
            calendar.add(Calendar.MONTH, 1);
        }
        // Example for a credit card in month M: bill day 5 and due day 25 give day 5 to day 25 of
        // M; bill day 20 and due day 8 give day 20 of M to day 8 of the next month.
        calendar.set(Calendar.DATE, billDate);
        final Date from = calendar.getTime();
        // 还款日不晚于账单日时，还款日落在下个月
        calendar.add(Calendar.MONTH, billDate >= paymentDueDate ? 1 : 0);
        calendar.set(Calendar.DATE, paymentDueDate);
        final Date to = calendar.getTime();

        return new Date[]{from, to};
    }

    /**
     * In edit mode only the field changes; the record's count is written from the field when the
     * form is submitted.
     */
    private void setInstalmentCount(int count) {
        timesEdit.setText(String.valueOf(count));
        timesEdit.setSelection(timesEdit.length());
        if (!isEditMode) {
            creditRepayment.setInstalmentCount(count);
        }
    }

    /**
     * Does nothing until the count, money and poundage fields are all filled in. The poundage
     * entered is treated as a per-period fee.
     */
    private void refreshSummary() {
        TextView rateMon = ViewUtils.findView(rootView, R.id.rate_money);
        TextView repayMon = ViewUtils.findView(rootView, R.id.repay_month);
        String timesStr = timesEdit.getText().toString();
        String repayMonStr = moneyEdit.getText().toString();
        String rateMonStr = poundageEdit.getText().toString();
        if (TextUtils.isEmpty(timesStr) || TextUtils.isEmpty(repayMonStr)) {
            return;
        }
        if (TextUtils.isEmpty(rateMonStr)) {
            return;
        }
        int times = Integer.valueOf(timesStr);
        double repayMoney = Double.valueOf(repayMonStr);
        double rateMonth = Double.valueOf(rateMonStr);

        // Example: money 3000, poundage 18 and 12 periods give a rate of 18/3000*100 = 0.6 before
        // rounding, and a total fee of 18*12 = 216. A money value of 0 shows "0.0%" and avoids the
        // division.
        rateMon.setText(AppUtils.formatSpannable(this, "手续费率为%s/月，手续费合计%s元", repayMoney == 0 ? "0.0%" : AppUtils.formatMoney(AppUtils.round(2, rateMonth / repayMoney * 100)).concat("%"), AppUtils.formatMoney(rateMonth * times)));
        // Date.getDate gives the day of the month of the apply date; the placeholder text is shown
        // until a date is picked.
        repayMon.setText(AppUtils.formatHighlight(this, "后续每期%s日将生成分期本金和手续费", creditRepayment.getApplyDate() == null ? "申请" : String.valueOf(creditRepayment.getApplyDate().getDate())));
    }

    /**
     * Acts only when the text is empty, so it restores the zero-fee texts after a field is cleared
     * and otherwise leaves refreshSummary's output in place.
     */
    private void updateDefaultSummary(CharSequence s) {
        if (TextUtils.isEmpty(s.toString())) {
            TextView rateMon = ViewUtils.findView(rootView, R.id.rate_money);
            TextView repayMon = ViewUtils.findView(rootView, R.id.repay_month);
            String date = String.format("每月%s日将生成分期本金和手续费", creditRepayment.getApplyDate() == null ? "申请" : String.valueOf(creditRepayment.getApplyDate().getDate()));
            rateMon.setText("手续费率为0.0%/月，手续费合计0.00元");
            repayMon.setText(date);
        }
    }

    /**
     * A result with no credit data becomes a DataNotFoundException, which goes to the error
     * handler and its toast, so no month is chosen.
     */
    private void loadCreditExtra(final String fundId) {
        final DataManager dataManager = DataManager.getInstance();
        dataManager.getCreditExtraService().getCreditMsgByFundId(this, fundId)
                .h(new h<Result<CreditExtra>, CreditExtra>() {
                    @Override
                    public CreditExtra apply(Result<CreditExtra> result) throws Exception {
                        if (result.get() == null)
                            throw new DataNotFoundException();
                        return result.get();
                    }
                })
                .a(JZApp.workerSThreadChange())
                .a(new g<CreditExtra>() {
                    @Override
                    public void accept(CreditExtra creditExtra) {
                        // The credit data must be set before the month, because setMonthFromDate
                        // leads to refreshAvailableAmount, which returns early without it.
                        creditRepayment.setCreditExtra(creditExtra);

                        Calendar cal = Calendar.getInstance();
                        int curDate = cal.get(Calendar.DATE);
                        int billDate = creditExtra.getBillDate();
                        // Example: with bill day 15, today's day 10 chooses last month and today's
                        // day 20 chooses this month.
                        if (curDate < billDate) {
                            //本期账单还没出 向前找一个月
                            cal.add(Calendar.MONTH, -1);
                        }

                        setMonthFromDate(cal.getTime());
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("getCreditMsgByFundId failed->", throwable);
                        showToast("读取信用卡信息失败!");
                    }
                });
    }

    /**
     * Called only after a successful load in edit mode. The month label uses a different date
     * pattern than onMonthPicked.
     */
    private void bindRepayment() {
        if (creditRepayment == null) {
            log.d("mCreditRepay is null");
            finish();
            return;
        }

        TextView monthView = ViewUtils.findView(rootView, R.id.month);
        EditText timesView = ViewUtils.findView(rootView, R.id.times);
        EditText moneyView = ViewUtils.findView(rootView, R.id.money);
        EditText poundageView = ViewUtils.findView(rootView, R.id.poundage);
        TextView dateView = ViewUtils.findView(rootView, R.id.date);

        monthView.setText(AppUtils.formatDate(creditRepayment.getRepaymentMonth(), "yyyy年MM月"));
        timesView.setText(String.valueOf(creditRepayment.getInstalmentCount()));
        timesView.setSelection(timesView.length());
        moneyView.setText(AppUtils.formatMoney(creditRepayment.getRepaymentMoney()));
        moneyView.setSelection(moneyView.length());
        double rateMonth = creditRepayment.getPoundage();
        if (rateMonth == 0) {
            // When no poundage is stored, it is derived from the rate. Example: rate 0.06, money
            // 3000 and 6 periods give 0.06*3000/6 = 30.
            rateMonth = creditRepayment.getPoundageRate() * creditRepayment.getRepaymentMoney() / creditRepayment.getInstalmentCount();
        }
        poundageView.setText(AppUtils.formatMoney(rateMonth));
        poundageView.setSelection(poundageView.length());
        dateView.setText(AppUtils.formatDate(creditRepayment.getApplyDate(), "yyyy-MM-dd"));
        // Setting the field texts above has already run the watchers. These two calls also refresh
        // the apply-day text and the available amount for the loaded month.
        refreshSummary();
        refreshAvailableAmount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_month:
                showMonthPicker();
                break;
            case R.id.minus_time:
                adjustInstalmentCount(false);
                break;
            case R.id.add_time:
                adjustInstalmentCount(true);
                break;
            case R.id.ll_date:
                // No date can be picked before the month is known: the loaded record sets it in
                // edit mode, the loaded credit data (or a picked month) in add mode.
                if (creditRepayment == null || creditRepayment.getRepaymentMonth() == null) break;
                CreditExtra creditExtra = creditRepayment.getCreditExtra();
                long currentChoose = 0;
                if (creditRepayment.getApplyDate() != null)
                    currentChoose = creditRepayment.getApplyDate().getTime();
                // The current choice is 0 when no apply date exists yet, and the current time is
                // passed as well.
                startActivityForResult(CreditSelDateActivity.createIntent(this, creditExtra, creditRepayment.getRepaymentMonth().getTime(), currentChoose, isCreditCardAccount(), false, new Date().getTime()), REQUEST_CODE_DATE);
                break;
            case R.id.ok:
                submitInstalment();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DATE && resultCode == RESULT_OK) {
            // Reads the picked time in milliseconds under "RESULT_REFUND_DATE"; a missing extra
            // gives 0.
            Date newDate = new Date(data.getLongExtra("RESULT_REFUND_DATE", 0));
            ((TextView) ViewUtils.findView(rootView, R.id.date)).setText(AppUtils.formatDay(newDate));
            creditRepayment.setApplyDate(newDate);
            // The summary repeats the apply day, so it is recomputed after the date changes.
            refreshSummary();
        }
    }

    private void showMonthPicker() {
        if (monthPickerDialog == null) {
            monthPickerDialog = new MonthPickerDialog(this, this);
        }
        monthPickerDialog.show();
    }

    /**
     * Works on the field text only. Minus on an empty field does nothing, and plus treats it as 0,
     * giving 1. The result is clamped to 1 to 36 with a toast, and setting the text also runs the
     * watcher.
     */
    private void adjustInstalmentCount(boolean isAdd) {
        String string = timesEdit.getText().toString();
        if (!isAdd && TextUtils.isEmpty(string)) {
            return;
        }

        if (isAdd && TextUtils.isEmpty(string)) {
            string = "0";
        }

        int current = Integer.valueOf(string);
        if (isAdd) {
            current = current + 1;
        } else {
            current = current - 1;
        }

        if (current < 1) {
            current = 1;
            showToast("期数不能小于1");
        }

        if (current > 36) {
            current = 36;
            showToast("期数不能大于36");
        }

        timesEdit.setText(String.valueOf(current));
        timesEdit.setSelection(timesEdit.length());
        refreshSummary();
    }

    /**
     * Only the positive button deletes; it calls modifyOrDeleteRepayment with false and then
     * closes the dialog.
     */
    private void showDeleteConfirm() {
        new ConfirmDialog2(this)
                .setMessage("您确定要删除此分期设置吗?删除后先前生前的分期本金和手续费流水将被一并删除哦?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * The month is 0-based as in Calendar and is stored as day 1 with the time cleared, so both
     * period methods start from the first of the month.
     */
    @Override
    public void onMonthPicked(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        calendar.set(year, month, 1);
        TextView viewById = ViewUtils.findView(rootView, R.id.month);
        viewById.setText(AppUtils.formatDate(calendar.getTime(), "yyyy-MM"));
        creditRepayment.setRepaymentMonth(calendar.getTime());
        refreshAvailableAmount();
        // The picker may not exist yet when the month is set from loaded credit data, so it is
        // created here to keep its selection in step.
        if (monthPickerDialog == null) {
            monthPickerDialog = new MonthPickerDialog(this, this);
        }
        monthPickerDialog.setSelectedMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * The do-while(false) is a block that can be left early: each break sets errorMsg and falls
     * through to the toast at the end. The asynchronous path returns before reaching it. The count
     * and money are written to the record as they pass validation, even if a later check fails.
     */
    private void submitInstalment() {
        String timesStr = timesEdit.getText().toString();
        String moneyStr = moneyEdit.getText().toString();
        String poundageStr = poundageEdit.getText().toString();

        String errorMsg = "";
        do {
            if (TextUtils.isEmpty(timesStr)) {
                errorMsg = "请输入期数";
                break;
            }
            final int instalmentCount = Integer.valueOf(timesStr);
            creditRepayment.setInstalmentCount(instalmentCount);

            // Both an empty field and a value equal to 0 are rejected.
            if (TextUtils.isEmpty(moneyStr) || Double.valueOf(moneyStr) == 0) {
                errorMsg = "请输入有效金额";
                break;
            }
            final double repaymentMonthMoney = Double.valueOf(moneyStr);
            creditRepayment.setRepaymentMoney(repaymentMonthMoney);
            if (creditRepayment.getApplyDate() == null) {
                errorMsg = "请选择分期申请日";
                break;
            }
            double poundage = 0;
            // An empty poundage field clears the record's poundage and rate.
            if (!TextUtils.isEmpty(poundageStr)) {
                poundage = Double.valueOf(poundageStr);
                // Example: poundage 18 on money 3000 gives 0.006 before it is rounded by
                // AppUtils.round.
                double poundageRate = AppUtils.round(2, poundage / repaymentMonthMoney);
                creditRepayment.setPoundage(poundage);
                creditRepayment.setPoundageRate(poundageRate);
            } else {
                creditRepayment.setPoundage(poundage);
                creditRepayment.setPoundageRate(0d);
            }
            final CreditExtra creditExtra = creditRepayment.getCreditExtra();

            final Date[] repayPeriod = getRepayPeriod(creditRepayment.getRepaymentMonth());
            // With no credit data this returns without a toast; the same happens at the
            // bill-period check below.
            if (repayPeriod == null) return;
            Date applyDate = creditRepayment.getApplyDate();
            // before and after are strict, so an apply date on the bill day or the due day itself
            // is accepted.
            if (applyDate.before(repayPeriod[0]) || applyDate.after(repayPeriod[1])) {
                errorMsg = "申请日须在账单日之后,还款日之前!";
                break;
            }

            Calendar calendar = Calendar.getInstance();
            AppUtils.clearTime(calendar);
            // Today, with its time cleared, must not be earlier than the start of the repay
            // period.
            if (calendar.getTime().before(repayPeriod[0])) {
                errorMsg = "本期账单还没出,不能分期哦!";
                break;
            }

            final double poundageFinal = poundage;
            final Date[] billPeriod = getBillPeriod();
            if (billPeriod == null) return;
            final Date from = billPeriod[0];
            final Date to = billPeriod[1];

            final String userId = JZApp.getCurrentUserId();
            final DataManager dataManager = DataManager.getInstance();
            // The fund id is taken from the credit data's own account, not from the intent's
            // account.
            final String fundId = creditExtra.getFundAccount().getFundId();
            addDisposable(dataManager.getBillStatisticsManager().getChargeInCreditBillPeriod(this, userId, from, to, fundId, false)
                    .a(new h<Double, al<m<Double, CreditRepayment>>>() {
                        @Override
                        public al<m<Double, CreditRepayment>> apply(Double orgAmount) throws Exception {
                            // Computes the same total as refreshAvailableAmount but without adding
                            // back a stored repayment. It pairs the total with any record already
                            // stored for the month, for the checks below.
                            double[] statisticsChargeResult = dataManager.getBillStatisticsManager().getInstalmentStatistics(getContext(), userId, fundAccount, creditRepayment.getCreditExtra(), creditRepayment.getRepaymentMonth()).d();
                            double availableAmount = statisticsChargeResult[1] + orgAmount;

                            Date monthKey = creditRepayment.getRepaymentMonth();
                            CreditRepayment dbRepayment = dataManager.getChargeRepository().getCreditRepaymentByMonth(getContext(), userId, fundId, monthKey).d().orNull();

                            return ag.b(m.a(availableAmount, dbRepayment));
                        }
                    })
                    .a(JZApp.workerSThreadChange())
                    .a(new g<m<Double, CreditRepayment>>() {
                        @Override
                        public void accept(m<Double, CreditRepayment> availableAmountCreditRepaymentPair) {
                            double availableAmount = availableAmountCreditRepaymentPair.a;
                            CreditRepayment dbRepayment = availableAmountCreditRepaymentPair.b;
                            // The checks run in order. Example: a total of -800 refuses 1000 with
                            // the over-amount dialog and lets 500 through; a total of 0 or more
                            // means there is no debt to split.
                            if (availableAmount >= 0) {
                                showToast("本月账单欠款已为0，不能分期哦");
                            } else if (creditRepayment.getRepaymentMoney() > Math.abs(availableAmount)) {
                                showOverAmountDialog(availableAmount);
                            } else if (!isEditMode && dbRepayment != null) {
                                showToast("该月账单已分期");
                            } else {
                                if (!isEditMode) {
                                    addRepayment();
                                } else {
                                    // The values are compared exactly with the loaded snapshot. An
                                    // unchanged plan is saved at once; any change first asks for
                                    // confirmation, because the charges created earlier will be
                                    // regenerated.
                                    if (instalmentCount == originalRepayment.getInstalmentCount()
                                            && repaymentMonthMoney == originalRepayment.getRepaymentMoney()
                                            && poundageFinal == originalRepayment.getPoundage()) {
                                        modifyOrDeleteRepayment(true);
                                    } else {
                                        confirmModifyDialog();
                                    }
                                }
                            }
                        }
                    }, new g<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            log.d("getChargeInCreditBillPeriod failed->", throwable);
                            showToast("读取失败!");
                        }
                    }));
            return;
        } while (false);
        showToast(errorMsg);
    }

    /**
     * Date.getMonth is 0-based, so 1 is added to show the month number.
     */
    private void showOverAmountDialog(double availableAmount) {
        int month = creditRepayment.getRepaymentMonth().getMonth() + 1;
        String msg = String.format("您%s月账单支出金额为%s元,分期金额须≤支出金额哦!", month, availableAmount);
        new ConfirmDialog2(this)
                .setMessage(msg)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Only the positive button continues, calling modifyOrDeleteRepayment with true.
     */
    private void confirmModifyDialog() {
        new ConfirmDialog2(this)
                .setMessage("若修改分期还款，则先前生成的相关流水将被删除并根据新的设置重新生成哦，确定修改吗?")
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

    /**
     * An insert count of 0 or less is turned into an exception, so the error toast appears. The
     * account is then reloaded by id; if it is found, the screen posts AccountChangeEvent and
     * closes.
     */
    private void addRepayment() {
        final DataManager dataManager = DataManager.getInstance();
        dataManager.getChargeRepository().addCreditRepayment(this, creditRepayment)
                .a(new h<Integer, ag<Result<FundAccount>>>() {
                    @Override
                    public ag<Result<FundAccount>> apply(Integer addResult) {
                        if (addResult <= 0) {
                            throw new RuntimeException("addCreditRepayment failed!");
                        }
                        String fundId = creditRepayment.getCreditExtra().getFundAccount().getFundId();
                        final String userId = JZApp.getCurrentUserId();
                        // The reloaded account, not the intent's copy, is what gets posted in the
                        // change event.
                        return DataManager.getInstance().getFundAccountService().getFundAccount(getContext(), userId, fundId);
                    }
                })
                .h(new h<Result<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Result<FundAccount> result) throws Exception {
                        if (result.get() == null)
                            throw new DataNotFoundException();

                        return result.get();
                    }
                })
                .a(JZApp.workerSThreadChange())
                .a(new g<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) {
                        if (fundAccount != null) {
                            showToast("添加成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 1));
                            finish();
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("addCreditRepayment failed->", throwable);
                        showToast("添加失败!");
                    }
                });
    }

    /**
     * One chain serves both actions: isModify true saves the edited record, and false deletes it.
     * A count of 0 or less, or a missing account on reload, goes to the error handler, whose toast
     * depends on the same flag.
     */
    private void modifyOrDeleteRepayment(final boolean isModify) {
        final DataManager dataManager = DataManager.getInstance();
        final ChargeRepository chargeRepository = dataManager.getChargeRepository();
        addDisposable(chargeRepository.modifyOrDeleteCreditRepayment(this, creditRepayment, isModify)
                .a(new h<Integer, ag<Result<FundAccount>>>() {
                    @Override
                    public ag<Result<FundAccount>> apply(Integer updateResult) {
                        if (updateResult <= 0) {
                            throw new RuntimeException("modifyOrDeleteCreditRepayment failed!");
                        }
                        String fundId = creditRepayment.getCreditExtra().getFundAccount().getFundId();
                        // This path reads the user id through getCurrentUser and uses the
                        // application context, unlike addRepayment.
                        final String userId = JZApp.getCurrentUser().getUserId();
                        return DataManager.getInstance().getFundAccountService().getFundAccount(getApplication(), userId, fundId);
                    }
                })
                .h(new h<Result<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Result<FundAccount> result) throws Exception {
                        if (result.get() == null)
                            throw new DataNotFoundException();

                        return result.get();
                    }
                }).a(JZApp.workerSThreadChange())
                .a(new g<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) {
                        if (fundAccount != null) {
                            JZApp.doDelaySync();
                            showToast(isModify ? "修改成功" : "删除成功");
                            // The event carries the freshly loaded account, so listeners see it
                            // after the change. The screen closes only on this success path.
                            JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 1));
                            finish();
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("modifyOrDeleteCreditRepayment failed->", throwable);
                        showToast(isModify ? "修改失败" : "删除失败");
                    }
                }));
    }
}
