/*
 * Lets the user record a repayment of one month's credit card bill from another fund account, or
 * edit or delete such a repayment. handleIntent picks the mode. In create mode the month totals
 * and card account arrive in the Intent, a new CreditRepayment is built, the card's CreditExtra is
 * loaded to suggest a refund date, and the non-credit accounts are listed as sources. In edit mode
 * only a charge id arrives: the two linked charges and the repayment are loaded, then the form is
 * filled and the outstanding amount is recomputed. The fields repayment, creditExtra,
 * repaymentMonth, refundDate and targetAccount are filled by asynchronous callbacks, and onClick
 * ignores every tap while repayment is still null. Saving goes through generateRepayCharge or
 * modifyOrDeleteCharge, which on success sync, post an AccountChangedEvent and finish.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.BillDataSource;
import com.lormevio.accounting.service.CreditChargeManager;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 信用卡还款界面
 */

public class CreditRefundActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.OnFundAccountSelectListener {
    /**
     * Request code for the CreditSelDateActivity launch; onActivityResult only applies a result
     * carrying this code.
     */
    public static final int REQUEST_CODE_DATE = 0X10;
    /**
     * Extra keys written by createIntent and read back by handleIntent.
     */
    private static final String MONTH_TOTAL_DATA_EXTRA_KEY = "PARAM_MONTH_TOTAL_DATA";
    private static final String ACCOUNT_EXTRA_KEY = "PARAM_ACCOUNT";
    private static final String CHARGE_ID_EXTRA_KEY = "PARAM_CHARGE_ID";
    /**
     * Created lazily by initAccountDialog with this activity as listener, so a pick lands in
     * onFundAccountSelected.
     */
    private FundAccountDialog accountDialog;
    /**
     * Repayment being created or edited. It stays null until loading finishes, and in edit mode it
     * is reset to null when the linked charge pair is incomplete.
     */
    private CreditRepayment repayment;
    /**
     * Edit mode only: the loaded charge whose bill id is not "3"; its money and memo prefill the
     * form.
     */
    private UserCharge repaymentCharge;
    /**
     * Edit mode only: the loaded charge whose bill id is "3". loadRepaymentAmount subtracts its
     * money, and the date picker takes the card from its fund account.
     */
    private UserCharge creditCharge;
    /**
     * Month of the bill being repaid, parsed from the month totals in create mode or taken from
     * the loaded repayment in edit mode.
     */
    private Date repaymentMonth;
    private FundAccount account;
    /**
     * Account the money comes from. onFundAccountSelected sets it, and saveCharge clears it when
     * the stored source account has operation type 2.
     */
    private FundAccount targetAccount;
    /**
     * Billing settings of the card. updateRefundDate, isInCreditPeriod and getBillPeriod all read
     * it, and getBillPeriod returns null while it is missing.
     */
    private CreditExtra creditExtra;
    /**
     * Chooses between generateRepayCharge and modifyOrDeleteCharge on save, and controls whether
     * the delete button is visible.
     */
    private boolean isEditMode;
    /**
     * Chosen repayment date; saveRepayment refuses to save while it is null.
     */
    private Date refundDate;

    DataManager dataManager = DataManager.getInstance();

    /**
     * Create mode needs monthTotalData and the card account. Edit mode passes null monthTotalData
     * and a non-empty chargeId.
     */
    public static Intent createIntent(Context context, MonthTotalData monthTotalData, FundAccount account, String chargeId) {
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(MONTH_TOTAL_DATA_EXTRA_KEY, monthTotalData);
        intent.putExtra(ACCOUNT_EXTRA_KEY, account);
        intent.putExtra(CHARGE_ID_EXTRA_KEY, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund);
        // handleIntent runs before initViews because initViews reads isEditMode to show or hide
        // the delete button.
        handleIntent(getIntent());
        initViews();
        // Each AccountChangedEvent reloads the source accounts with the event's account
        // preselected. This screen posts the same event itself just before finishing.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangedEvent) {
                    loadFundAccounts(((AccountChangedEvent) o).account);
                }
            }
        }));
    }

    private void handleIntent(Intent intent) {
        MonthTotalData monthTotalData = intent.getParcelableExtra(MONTH_TOTAL_DATA_EXTRA_KEY);
        FundAccount account = intent.getParcelableExtra(ACCOUNT_EXTRA_KEY);
        String chargeId = intent.getStringExtra(CHARGE_ID_EXTRA_KEY);
        // Edit mode needs both no month data and a non-empty charge id. For example, month data
        // together with a charge id still means create mode.
        isEditMode = (monthTotalData == null) && !TextUtils.isEmpty(chargeId);
        if (!isEditMode) {
            // Create mode without month totals has nothing to show, so the screen closes.
            if (monthTotalData == null) {
                showToast("数据异常");
                finish();
            } else {
                // The order below matters: repaymentMonth must be parsed before the title and the
                // new repayment use it, and account must be set before createRepayment reads its fund
                // id.
                this.account = account;
                this.repaymentMonth = DateUtils.parseDate(monthTotalData.getMonth(), "yyyy-MM");
                showTitle();
                createRepayment();
                showMonthSummary(monthTotalData);
                loadFundAccounts(null);
            }
        } else {
            if (TextUtils.isEmpty(chargeId)) {
                showToast("数据异常");
                finish();
            } else {
                // The form is filled later, once the charges and repayment arrive asynchronously.
                loadChargeById(chargeId);
            }
        }
    }

    private void showTitle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Date.getMonth is zero-based, so +1 gives the calendar month; a parsed March yields 2 and
        // shows "3月账单还款".
        String title = repaymentMonth.getMonth() + 1 + "月账单还款";
        toolbar.setTitle(title);
    }

    /**
     * The repayment gets a random UUID right away. The refund date is suggested only after the
     * card's CreditExtra loads, because updateRefundDate needs it.
     */
    private void createRepayment() {
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(JZApp.getCurrentUserId());
        repayment.setRepaymentMonth(repaymentMonth);
        repayment.setCardId(account.getFundId());
        repayment.setRepaymentType("0");
        addDisposable(dataManager.getCreditExtraService().getCreditByFundId(this, account.getFundId())
                .map(new Function<Optional<CreditExtra>, CreditExtra>() {
                    @Override
                    public CreditExtra apply(Optional<CreditExtra> optional) throws Exception {
                        // An empty Optional becomes a NoDataException, so the success consumer
                        // always receives a non-null CreditExtra. The error consumer only logs,
                        // which leaves refundDate null, and saving then asks for a date.
                        if (optional.isPresent()) {
                            return optional.get();
                        } else {
                            throw new NoDataException();
                        }
                    }
                }).subscribe(new Consumer<CreditExtra>() {
                    @Override
                    public void accept(CreditExtra creditExtra) throws Exception {
                        CreditRefundActivity.this.creditExtra = creditExtra;
                        // This is the only place a suggested refund date is computed in create
                        // mode.
                        updateRefundDate();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getCreditByFundId failed->", throwable);
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // With an immersive status bar the toolbar is padded down by the status bar height so its
        // content is not drawn under it.
        if (useImmersiveStatusBar()) {
            int height = AppUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, height, 0, 0);
        }
        ClearEditText clearEditText = (ClearEditText) findViewById(R.id.money);
        ClearEditText clearEditText2 = (ClearEditText) findViewById(R.id.memo);
        // The amount field is restricted to decimal input and the memo to 15 characters.
        AppUtils.addDecimalWatcher(clearEditText);
        AppUtils.limitTextLength(asContext(), clearEditText2, 15);
        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.date_layout).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        // Delete is offered only when editing an existing repayment.
        findViewById(R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
    }

    /**
     * account is the entry to preselect. When it is null the first listed account is picked
     * instead, unless the dialog already has a selection.
     */
    private void loadFundAccounts(final FundAccount account) {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> list) throws Exception {
                        //只展示非信用卡账户
                        List<FundAccount> accounts = new ArrayList<>();
                        for (FundAccount fa : list) {
                            // Accounts whose parent fund id is a credit type are dropped, so a
                            // card bill cannot be repaid from another credit account.
                            if (!FundAccount.isCreditTypeAccount(fa.getParent().getFundId())) {
                                accounts.add(fa);
                            }
                        }
                        return accounts;
                    }
                })
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) throws Exception {
                        showFundAccounts(list);
                    }

                    private void showFundAccounts(List<FundAccount> list) {
                        // An empty filtered list leaves the dialog untouched and targetAccount
                        // unset.
                        if (list.size() > 0) {
                            if (accountDialog == null) {
                                initAccountDialog();
                            }
                            accountDialog.setFundAccounts(list, account);
                            // Auto-selection happens only when nothing is selected yet. With a
                            // preselect account the fallback passes null; otherwise the first
                            // filtered account is chosen.
                            if (accountDialog.getSelectedAccount() == null)
                                accountDialog.selectFundAccount(account != null || list.size() <= 0 ? null : list.get(0));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadFailed(throwable);
                    }

                    private void onLoadFailed(Throwable throwable) {
                        // A failed load is logged and reported with a toast; the dialog keeps
                        // whatever it held before.
                        logger.d("loadFundAccount failed ->", throwable);
                        showToast("读取账户失败!");
                    }
                }));
    }

    /**
     * Guarded so repeated calls from onClick and the account loader reuse a single dialog.
     */
    private void initAccountDialog() {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
    }

    private void showMonthSummary(MonthTotalData data) {
        // Outstanding amount = income + transfer in − expense, shown as an absolute value. For
        // example, income 0, transfer in 200 and expense 1500 give −1300, so 1300 is shown and
        // prefilled.
        double monthOutIn = (data.income + data.transferIn) - data.expense;
        TextView monthOutInText = (TextView) findViewById(R.id.month_out_in);
        Date date = DateUtils.parseDate(data.getMonth(), "yyyy-MM");
        // The %s placeholder is filled by highlightDefault with the grouped amount.
        String summary = date.getMonth() + 1 + "月账单待还金额为%s元";
        monthOutInText.setText(AppUtils.highlightDefault(this, summary, AppUtils.formatMoneyGrouped(Math.abs(monthOutIn))));

        ClearEditText moneyEditText = (ClearEditText) findViewById(R.id.money);
        moneyEditText.setText(AppUtils.formatMoney(Math.abs(monthOutIn)));
        // Moves the cursor to the end of the prefilled amount.
        moneyEditText.setSelection(moneyEditText.length());
    }

    /**
     * Before the bill is issued the suggestion is today. After it is issued the suggestion is
     * today if today is before the due date, otherwise the due date itself.
     */
    private void updateRefundDate() {
        Date recommendRefundDate = null;
        Calendar now = Calendar.getInstance();
        Calendar refundCal = Calendar.getInstance();
        // Times are cleared so that "now" compares by day. refundCal's time is later replaced by
        // setTime(repaymentMonth).
        DateUtils.clearTime(now);
        DateUtils.clearTime(refundCal);
        if (!isInCreditPeriod(this.repaymentMonth)) {
            //不在账期内, 还款日默认为当天
            recommendRefundDate = refundCal.getTime();
        } else {
            CreditExtra creditExtra = this.creditExtra;
            int billDate = creditExtra.getBillDate();
            int paymentDueDate = creditExtra.getPaymentDueDate();
            refundCal.setTime(repaymentMonth);
            // For parent fund id "23" the due day is derived as bill day + 9, which Calendar rolls
            // into the next month. Bill day 25 in a 30-day month gives day 4. The calendar is then
            // reset to repaymentMonth.
            if (account.getParent().getFundId().equals("23")) {
                refundCal.set(Calendar.DAY_OF_MONTH, billDate);
                refundCal.add(Calendar.DAY_OF_MONTH, 9);
                paymentDueDate = refundCal.get(Calendar.DAY_OF_MONTH);
                refundCal.setTime(repaymentMonth);
            }
            // For types 0 and 2 a due day earlier than the bill day belongs to the next month.
            // Example: bill day 20 and due day 8 in month M give day 8 of M+1.
            if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                if (billDate > paymentDueDate) {
                    refundCal.add(Calendar.MONTH, 1);
                }
            }
            // Calendar is lenient by default, so a due day beyond the month's length rolls over
            // into the following month.
            refundCal.set(Calendar.DAY_OF_MONTH, paymentDueDate);
            // Example: a due date of day 8 of M+1 with today being day 25 of M suggests today.
            // With today being day 10 of M+1 it suggests day 8 of M+1.
            if (now.before(refundCal)) {
                recommendRefundDate = now.getTime();
            } else {
                recommendRefundDate = refundCal.getTime();
            }
        }

        TextView textView = (TextView) findViewById(R.id.date);
        textView.setText(DateUtils.formatDate(recommendRefundDate));
        refundDate = recommendRefundDate;
        // The chosen date is also copied into the repayment as its apply date.
        repayment.setApplyDate(refundDate);
    }

    /**
     * 当前还款月所对应的账期是否已经出账单
     */
    private boolean isInCreditPeriod(Date repayMonth) {
        // The cutoff is the bill day in repayMonth, moved one day earlier for every type other
        // than 0, and for type 0 when getBillDateInBill is 0. Example: bill day 10 and type 1 make
        // the cutoff day 9, so the result is true from day 10. Type 0 with billDateInBill 1 keeps
        // day 10, so it is true from day 11. Requires creditExtra to be loaded.
        Calendar now = Calendar.getInstance();
        DateUtils.clearTime(now);
        Calendar billCal = Calendar.getInstance();
        DateUtils.clearTime(billCal);
        billCal.setTime(repayMonth);
        billCal.set(Calendar.DAY_OF_MONTH, creditExtra.getBillDate());
        if (creditExtra.getType() == 0) {
            if (creditExtra.getBillDateInBill() == 0) {
                billCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            billCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return now.after(billCal);
    }

    /**
     * Used only in edit mode, since it reads creditCharge. The amount is values[1] from
     * getCreditMonthMoney, minus this edit's credit-side charge money, plus the summed charges in
     * the bill period, plus any stored repayment money for the month. Example: −2000 − 500 + 100 +
     * 500 = −1900, shown as 1,900.
     */
    private void loadRepaymentAmount() {
        final Date[] creditPeriod = getBillPeriod();
        // Without a bill period, which means without a loaded CreditExtra, the amount is simply
        // not shown.
        if (creditPeriod != null) {
            final Date start = creditPeriod[0];
            final Date end = creditPeriod[1];
            final String userId = JZApp.getCurrentUser().getUserId();
            // In edit mode the card comes from the credit-side charge, because no card account is
            // passed in the Intent.
            final FundAccount account = this.isEditMode ? creditCharge.getFundAccount() : this.account;
            final BillDataSource source = dataManager.getBillDataSource();
            addDisposable(source
                    .sumCharges(this, userId, start, end, account.getFundId(), true)
                    .flatMap(new Function<Double, SingleSource<Double>>() {
                        @Override
                        public SingleSource<Double> apply(Double charge) throws Exception {
                            // The nested queries are awaited with blockingGet inside flatMap, so
                            // the chain emits one combined number.
                            Optional<CreditRepayment> optional = dataManager.getCreditChargeManager()
                                    .getCreditRepayment(asContext(), userId, account.getFundId(), repaymentMonth)
                                    .blockingGet();
                            CreditRepayment creditRepay = optional.orNull();
                            if (creditRepay != null) {
                                charge += creditRepay.getRepaymentMoney();
                            }
                            double[] values = source.getCreditMonthMoney(asContext(), userId, account, creditExtra,
                                    repayment.getRepaymentMonth()).blockingGet();
                            // Subtracting creditCharge's money and adding back the stored
                            // repayment combine this record's own figures into the total.
                            double finalCharge = values[1] - creditCharge.getMoney() + charge;
                            return Single.just(finalCharge);
                        }
                    })
                    .compose(JZApp.<Double>workerSThreadChange())
                    .subscribe(new Consumer<Double>() {
                        @Override
                        public void accept(Double charge) throws Exception {
                            showRepaymentAmount(charge);
                        }

                        private void showRepaymentAmount(double charge) throws Exception {
                            TextView monthOutInText = (TextView) findViewById(R.id.month_out_in);
                            String summary = repaymentMonth.getMonth() + 1 + "月账单待还金额为%s元";
                            monthOutInText.setText(AppUtils.highlightDefault(asContext(), summary, AppUtils.formatMoneyGrouped(Math.abs(charge))));
                            ClearEditText clearEditText = (ClearEditText) findViewById(R.id.money);
                            // The amount and date fields are refilled from the credit-side charge,
                            // replacing the values set from the repayment charge.
                            clearEditText.setText(AppUtils.formatMoney(creditCharge.getMoney()));
                            clearEditText.setSelection(clearEditText.length());
                            ((TextView) findViewById(R.id.date)).setText(DateUtils.formatDate(creditCharge.getDate()));
                        }
                    })
            );
        }
    }

    /**
     * Returns the billing period [start, end] for the repayment month, or
     * null if the month or the CreditExtra is missing; callers treat null as bad data.
     */
    public Date[] getBillPeriod() {
        // The result is read from the repayment rather than the repaymentMonth field, so it needs
        // repayment to be set.
        Date month = repayment.getRepaymentMonth();
        Date[] creditPeriod = null;
        CreditExtra creditExtra = this.creditExtra;
        if (month != null && creditExtra != null) {
            Date end, start;
            int billDate = creditExtra.getBillDate();
            //账期
            Calendar calendar = Calendar.getInstance();
            DateUtils.clearTime(calendar);
            calendar.setTime(month);
            // Types 0 and 2 span bill cycles. With bill day 20 and billDateInBill 1, the period
            // runs from day 21 of M−1 to day 20 of M. With billDateInBill 0 it runs from day 20 of
            // M−1 to day 19 of M.
            if (creditExtra.getType() == 0 || creditExtra.getType() == 2) {
                if (creditExtra.getBillDateInBill() == 1) {
                    calendar.set(Calendar.DAY_OF_MONTH, billDate);
                    end = calendar.getTime();
                    // Calendar.add on MONTH clamps the day. Bill day 31 in a month preceded by a
                    // 30-day month clamps to the 30th, and the +1 then lands on the first of M.
                    calendar.add(Calendar.MONTH, -1);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    start = calendar.getTime();
                } else {
                    calendar.set(Calendar.DAY_OF_MONTH, billDate);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    end = calendar.getTime();
                    calendar.add(Calendar.MONTH, -1);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    start = calendar.getTime();
                }
            } else {
                // Other types use the whole previous calendar month: the first of M−1 through the
                // day before the first of M.
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                start = calendar.getTime();
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                end = calendar.getTime();
            }
            creditPeriod = new Date[]{start, end};

        }
        return creditPeriod;
    }

    /**
     * Charges and the repayment are queried together and zipped. The card's CreditExtra is fetched
     * inside the zipper, so it is set before the form is filled.
     */
    private void loadChargeById(String chargeId) {
        final CreditChargeManager chargeManager = dataManager.getCreditChargeManager();
        addDisposable(chargeManager.queryCharges(this, JZApp.getCurrentUserId(), chargeId)
                .zipWith(chargeManager.queryRepayment(this, chargeId), new BiFunction<List<UserCharge>, Optional<CreditRepayment>, Pair<List<UserCharge>, CreditRepayment>>() {
                    @Override
                    public Pair<List<UserCharge>, CreditRepayment> apply(List<UserCharge> userCharges, Optional<CreditRepayment> optional) {
                        // A missing repayment toasts and finishes, yet still emits a pair with a
                        // null repayment; the subscriber then finishes again.
                        if (optional.orNull() == null) {
                            showToast("数据异常");
                            finish();
                        }else{
                            creditExtra = DataManager.getInstance().getCreditExtraService().getCreditByFundId(asContext(), optional.get().getCardId()).blockingGet().orNull();
                        }
                        return Pair.create(userCharges, optional.orNull());
                    }
                })
                .compose(JZApp.<Pair<List<UserCharge>, CreditRepayment>>workerSThreadChange())
                .subscribe(new Consumer<Pair<List<UserCharge>, CreditRepayment>>() {
                    @Override
                    public void accept(Pair<List<UserCharge>, CreditRepayment> o) throws Exception {
                        showChargesAndRepayment(o);
                    }

                    private void showChargesAndRepayment(Pair<List<UserCharge>, CreditRepayment> listCreditRepaymentPair) {
                        List<UserCharge> charges = listCreditRepaymentPair.first;
                        repayment = listCreditRepaymentPair.second;
                        // An empty charge list or a missing repayment closes the screen.
                        if (charges != null && charges.size() != 0 && repayment != null) {
                            //找出账户变动
                            UserCharge repayCharge = null;
                            UserCharge creditCharge = null;
                            // Charges are split by bill id "3". If several match one side, the
                            // last one wins.
                            for (UserCharge charge : charges) {
                                if ("3".equals(charge.getBillId())) {
                                    creditCharge = charge;
                                } else {
                                    repayCharge = charge;
                                }
                            }
                            // Both sides are required. Otherwise repayment becomes null, and
                            // onClick then ignores every tap.
                            if (repayCharge != null && creditCharge != null) {
                                ClearEditText clearEditText = (ClearEditText) findViewById(R.id.money);
                                ClearEditText clearEditText2 = (ClearEditText) findViewById(R.id.memo);
                                clearEditText.setText(AppUtils.formatMoney(repayCharge.getMoney()));
                                clearEditText.setSelection(clearEditText.length());
                                clearEditText2.setText(repayCharge.getMemo() == null ? "" : repayCharge.getMemo());

                                CreditRefundActivity.this.repaymentCharge = repayCharge;
                                CreditRefundActivity.this.creditCharge = creditCharge;
                                // The refund date and month come from the stored records, so
                                // saving without opening the picker keeps the original date.
                                refundDate = CreditRefundActivity.this.creditCharge.getDate();
                                repaymentMonth = repayment.getRepaymentMonth();
                                // saveCharge preselects the stored source account, and
                                // loadRepaymentAmount then recomputes the outstanding amount.
                                saveCharge();
                                loadRepaymentAmount();
                            } else {
                                repayment = null;
                            }

                        } else {
                            finish();
                        }
                    }
                }));
    }


    /**
     * A stored source account with operation type 2 is dropped, so the loader receives null and
     * falls back to the first listed account.
     */
    private void saveCharge() {
        FundAccount fundAccount = repaymentCharge.getFundAccount();
        if (fundAccount != null) {
            if (fundAccount.getOperationType() == 2) {
                repaymentCharge.setFundAccount(null);
                targetAccount = null;
            }
        }
        loadFundAccounts(repaymentCharge.getFundAccount());
    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // A null pick is ignored; otherwise the label and icon show the account and it becomes the
        // repayment source.
        if (fundAccount != null) {
            TextView nameText = (TextView) findViewById(R.id.account_type_name);
            nameText.setText(fundAccount.getAccountName());
            JZImageView imageView = (JZImageView) findViewById(R.id.account_type_icon);
            imageView.setImageName(fundAccount.getColorIcon());
            targetAccount = fundAccount;
        }
    }

    @Override
    public void onClick(View v) {
        // Blocks every action until a repayment exists, covering both loading and bad data in edit
        // mode.
        if (repayment == null)
            return;
        switch (v.getId()) {
            case R.id.target_account:
                if (accountDialog == null) {
                    initAccountDialog();
                }
                accountDialog.show();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
            case R.id.ok:
                saveRepayment();
                break;
            case R.id.date_layout: {
                String userId = JZApp.getCurrentUserId();
                // The card is the credit-side charge's account in edit mode and the passed account
                // in create mode.
                String creditId = (isEditMode ? creditCharge.getFundAccount() : this.account).getFundId();
                Date[] creditPeriod = getBillPeriod();
                if (creditPeriod != null) {
                    // The first income date inside the bill period is fetched before the picker
                    // opens. Without a period the user only sees a toast.
                    dataManager.getChargeRepository().getFirstIncomeDate(this, userId, creditId, creditPeriod[0], creditPeriod[1])
                            .subscribe(new Consumer<Date>() {
                                @Override
                                public void accept(Date first) throws Exception {
                                    onDateLoaded(first);
                                }

                                private void onDateLoaded(Date first) throws Exception {
                                    // With no refund date yet, 0 is passed as the current
                                    // selection.
                                    long current = (refundDate == null ? 0 : refundDate.getTime());
                                    Intent intent = CreditSelDateActivity.createIntent(asContext(), creditExtra, repaymentMonth.getTime(), current, 0, first.getTime());
                                    startActivityForResult(intent, REQUEST_CODE_DATE);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    onDateLoadFailed(throwable);
                                }

                                private void onDateLoadFailed(Throwable throwable) throws Exception {
                                    logger.d("getFirstChargeDateInCreditPeriod failed->", throwable);
                                    showToast("读取数据失败");
                                }
                            });


                } else {
                    showToast("数据异常");
                }

                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DATE && resultCode == RESULT_OK) {
            // The picked date travels as milliseconds; an absent extra defaults to 0.
            Date refundDate = new Date(data.getLongExtra("RESULT_REFUND_DATE", 0));
            TextView dateText = (TextView) findViewById(R.id.date);
            dateText.setText(DateUtils.formatDate(refundDate));
            CreditRefundActivity.this.refundDate = refundDate;
            // The repayment's apply date is kept in step with the displayed date.
            repayment.setApplyDate(CreditRefundActivity.this.refundDate);
        }
    }

    private void showDeleteConfirm() {
        new ConfirmDialog(this)
                .setMessage("您确定删除该条数据吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletion reuses the modify path with isEdit false, so the money and memo
                        // arguments are ignored.
                        modifyOrDeleteCharge(0, null, false);
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    private void saveRepayment() {
        ClearEditText clearEditText = (ClearEditText) findViewById(R.id.money);
        ClearEditText clearEditText2 = (ClearEditText) findViewById(R.id.memo);
        String money = clearEditText.getText().toString();
        // Rejects an empty amount and any text that parses to 0.
        if (!TextUtils.isEmpty(money) && AppUtils.parseAmountOrZero(money) != 0) {
            double finalMoney = AppUtils.parseAmountOrZero(money);
            String memo = clearEditText2.getText().toString();
            if (refundDate == null) {
                showToast("请选择还款日期");
            } else {
                // The repayment gets the amount and memo in both modes before the save path is
                // chosen.
                repayment.setRepaymentMoney(finalMoney);
                repayment.setMemo(memo);
                if (!isEditMode) {
                    //生成还款记录和资金支出记录
                    generateRepayCharge();
                } else {
                    modifyOrDeleteCharge(finalMoney, memo, true);
                }
            }
        } else {
            showToast("请输入有效金额");
        }
    }

    private void generateRepayCharge() {
        // targetAccount is passed even when still null, for example when no account was listed.
        // The card account and refundDate go along with it.
        addDisposable(DataManager.getInstance().getCreditChargeManager().saveRepayment(this, repayment, targetAccount, account, refundDate)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) throws Exception {
                        onRepaymentSaved(value);
                    }

                    private void onRepaymentSaved(Integer value) {
                        // Only a positive result counts as success. Anything else leaves the
                        // screen open without a message.
                        if (value > 0) {
                            showToast(String.format("%s还款成功", DateUtils.formatDate(repaymentMonth, "MM月")));
                            JZApp.doDelaySync();
                            // Posting this event also triggers this screen's own account reload
                            // before it finishes.
                            JZApp.getEBus().post(new AccountChangedEvent(account, 1));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onRepaymentFailed(throwable);
                    }

                    private void onRepaymentFailed(Throwable throwable) {
                        logger.d("generateCreditRepayCharge failed->", throwable);
                        showToast("还款失败!");
                    }
                })
        );
    }

    private void modifyOrDeleteCharge(double finalMoney, String memo, final boolean isEdit) {
        // When editing, both linked charges get the same new money, memo and date. The source
        // account is replaced only if one was selected.
        if (isEdit) {
            if (targetAccount != null) {
                repaymentCharge.setFundAccount(targetAccount);
            }
            repaymentCharge.setMoney(finalMoney);
            repaymentCharge.setMemo(memo);
            repaymentCharge.setDate(refundDate);
            creditCharge.setMoney(finalMoney);
            creditCharge.setMemo(memo);
            creditCharge.setDate(refundDate);
        }
        // On delete the charges are passed unchanged, and isEdit tells the manager which operation
        // to perform.
        addDisposable(dataManager.getCreditChargeManager().modifyOrDelete(this, repayment, repaymentCharge, creditCharge, isEdit)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) throws Exception {
                        onChargeSaved(value);
                    }

                    private void onChargeSaved(Integer value) {
                        if (value > 0) {
                            // The same success and failure handlers serve both edit and delete;
                            // only the message changes.
                            showToast(isEdit ? "修改成功" : "删除成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new AccountChangedEvent(account, 1));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onChargeFailed(throwable);
                    }

                    private void onChargeFailed(Throwable throwable) {
                        logger.d("modifyOrDeleteCreditRepayCharge failed->", throwable);
                        showToast(isEdit ? "修改失败" : "删除失败");
                    }
                }));

    }
}
