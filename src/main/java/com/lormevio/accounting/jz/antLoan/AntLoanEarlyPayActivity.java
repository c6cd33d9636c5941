/*
 * Records a new repayment against a loan, or edits an existing one, as three charges (principal,
 * interest and fee) held together in one LoanCharges object, payData. In new mode the loan is
 * loaded by id and a fresh LoanCharges is built on the loan's own fund account. In edit mode the
 * related charges are loaded, the form is filled from them, and the owning loan is then looked up
 * from the principal charge's type id. Text watchers, the fund dialog and the date picker write
 * straight into payData, and updateTotal redraws the sum. Saving checks the dates and amounts,
 * passes payData to the loan service, and posts the loan id on the app event bus.
 */
package com.lormevio.accounting.jz.antLoan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.loan.LoanCharges;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DeleteConfirmDialog;
import com.lormevio.accounting.dialog.DetailTimePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.NameHolder;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for all five buttons and as the fund dialog's callback, which
 * writes the chosen account into payData.
 */
public class AntLoanEarlyPayActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.OnFundAccountSelectListener {

    private static final String PARAM_LOAN_ID = "PARAM_LOAN_ID";
    /**
     * Read only in new mode, after the loan has loaded, to decide whether the principal field is
     * prefilled with the outstanding principal.
     */
    private static final String PARAM_DEF_PAY_ALL = "PARAM_DEF_PAY_ALL";
    /**
     * When this extra is non-empty, onCreate enters edit mode and ignores any loan id.
     */
    private static final String PARAM_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Created on the first date pick and reused after that.
     */
    private DetailTimePickerDialog datePicker;
    private View rootView;

    /**
     * Null until the loan or the charges have loaded; onClick and the principal watcher ignore
     * input until then.
     */
    private LoanCharges payData;
    private FundAccountDialog fundSelector;
    /**
     * Set once in onCreate before initViews, which uses it for the title and for the delete
     * button's visibility; it also makes loadLeftCapital skip the outstanding lookup.
     */
    private boolean editMode = false;
    /**
     * Double.MAX_VALUE marks an unknown outstanding principal: the pay-all button then does
     * nothing, and the save limit never refuses, because no principal is greater than it.
     */
    private double leftCapital = Double.MAX_VALUE;
    /**
     * Set only after a loan lookup succeeds; savePayCharge returns early while it is null, and the
     * date picker skips its start-date check.
     */
    private AntCashNowLoan loan;

    /**
     * With payAll true, the principal field is filled with the full outstanding amount once that
     * amount has loaded.
     */
    public static Intent newIntentWithLoan(Context context, String loanId, boolean payAll) {
        Intent intent = new Intent(context, AntLoanEarlyPayActivity.class);
        intent.putExtra(PARAM_LOAN_ID, loanId);
        intent.putExtra(PARAM_DEF_PAY_ALL, payAll);
        return intent;
    }

    /**
     * Opens edit mode; every charge related to this charge id is loaded as one repayment.
     */
    public static Intent newIntentForCharge(Context context, String chargeId) {
        Intent intent = new Intent(context, AntLoanEarlyPayActivity.class);
        intent.putExtra(PARAM_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ant_loan_early_pay);
        String chargeId = getIntent().getStringExtra(PARAM_CHARGE_ID);
        String loanId = getIntent().getStringExtra(PARAM_LOAN_ID);
        // An empty or missing charge id selects new mode.
        if (TextUtils.isEmpty(chargeId)) {
            editMode = false;
            loadLoanById(loanId);
        } else {
            editMode = true;
            loadCharge(chargeId);
        }
        // The loads above only subscribe; their callbacks use rootView, which initViews sets here.
        initViews();
        // If this finishes before payData exists, the dialog has no charge account to preselect
        // and falls back to the first entry.
        loadFundAccounts();

        // Any data or account change elsewhere reloads the fund list; the subscription is
        // registered through addDisposable.
        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof DataChangedEvent2 || o instanceof AccountChangedEvent) {
                    loadFundAccounts();
                }
            }
        }));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Puts the cursor in the principal field once the views are set up.
        ViewFinder.find(rootView, R.id.pay_capital).requestFocus();
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (editMode) {
            toolbar.setTitle("修改还款");
        } else {
            toolbar.setTitle("还款");
        }

        // With an immersive status bar, the toolbar is padded down by the status bar height so its
        // content sits below the bar.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        // Delete is offered only for an existing repayment.
        ViewFinder.find(rootView, R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);

        ViewFinder.find(rootView, R.id.pay_fund_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.pay_date_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.pay_all_capital).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.save).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete).setOnClickListener(this);

        EditText payCapital = (EditText) ViewFinder.find(rootView, R.id.pay_capital);
        EditText payInterest = (EditText) ViewFinder.find(rootView, R.id.pay_interest);
        EditText payService = (EditText) ViewFinder.find(rootView, R.id.pay_service);

        // Each of the three amount fields gets the decimal watcher before its own watcher below.
        AppUtils.addDecimalWatcher(payCapital);
        AppUtils.addDecimalWatcher(payInterest);
        AppUtils.addDecimalWatcher(payService);

        payCapital.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text counts as 0 without being parsed.
                double v = s.length() == 0 ? 0 : AppUtils.parseAmountOrZero(s.toString());
                // payData is filled in asynchronously. Text typed before it exists is stored when
                // the loan has loaded (loadLoanById), or replaced by the loaded charge (fillForm).
                if (payData == null) {
                    return;
                }
                payData.setLoanMoney(v);
                updateTotal();
            }
        });

        // Writes the interest amount into payData and refreshes the total.
        payInterest.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                double v = s.length() == 0 ? 0 : AppUtils.parseAmountOrZero(s.toString());
                payData.setInterestMoney(v);
                updateTotal();
            }
        });

        // Writes the fee amount into payData and refreshes the total.
        payService.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                double v = s.length() == 0 ? 0 : AppUtils.parseAmountOrZero(s.toString());
                payData.setFeeMoney(v);
                updateTotal();
            }
        });
    }

    /**
     * A negative value hides the outstanding text and the pay-all button; zero or more shows both,
     * with the amount formatted by formatMoney.
     */
    private void showLeftCapital(double value) {
        if (value < 0) {
            ViewFinder.find(rootView, R.id.left_capital_desc).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.pay_all_capital).setVisibility(View.GONE);
        } else {
            TextView desc = (TextView) ViewFinder.find(rootView, R.id.left_capital_desc);
            TextView all = (TextView) ViewFinder.find(rootView, R.id.pay_all_capital);
            desc.setVisibility(View.VISIBLE);
            all.setVisibility(View.VISIBLE);
            desc.setText(String.format(Locale.getDefault(), "待还本金%s",
                    AppUtils.formatMoney(value)));
        }
    }

    /**
     * Turns all charges related to chargeId into payData and fills the form; if building or
     * filling throws, a toast is shown and the activity finishes.
     */
    private void loadCharge(String chargeId) {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().getRelatedCharges(this, chargeId)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        try {
                            payData = new LoanCharges(charges);
                            fillForm();
                        } catch (Exception e) {
                            showToast("流水异常！！！");
                            logger.d("流水异常", e);
                            finish();
                        }
                        // Also runs after the catch; it returns without a query when payData was
                        // never set.
                        loadChargeLoan();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("出错了");
                        finish();
                    }
                }));
    }

    private void loadChargeLoan() {
        if (payData != null) {// look up the loan that the principal charge belongs to
            // The principal charge's type id is passed as the loan id.
            addDisposable(DataManager.getInstance().getAntCashNowLoanService().getLoanById(asContext(), payData.getPrincipalCharge().getTypeId())
                    .compose(JZApp.<Optional<AntCashNowLoan>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<AntCashNowLoan>>() {
                        @Override
                        public void accept(Optional<AntCashNowLoan> loanOptional) throws Exception {
                            // A missing loan ends the activity, as in loadLoanById.
                            if(!loanOptional.isPresent()) {
                                showToast("未找到该借款");
                                finish();
                            } else {
                                loan = loanOptional.get();
                            }
                        }
                    })
            );
        }
    }

    /**
     * Loads the loan, builds an empty payData for it, defaults the pay date to now, and then
     * fetches the outstanding principal.
     */
    private void loadLoanById(final String loanId) {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().getLoanById(this, loanId)
                .compose(JZApp.<Optional<AntCashNowLoan>>workerSThreadChange())
                .subscribe(new Consumer<Optional<AntCashNowLoan>>() {
                    @Override
                    public void accept(Optional<AntCashNowLoan> loanOptional) throws Exception {
                        if (!loanOptional.isPresent()) {
                            showToast("未找到该借款");
                            finish();
                        } else {
                            loan = loanOptional.get();
                            // The repayment defaults to the loan's own fund account.
                            String payFundId = loan.getThisFund().getFundAccount().getFundId();
                            payData = new LoanCharges(loan.getUserId(), loanId, payFundId, false);
                            // Takes the principal typed while the loan was loading.
                            payData.setLoanMoney(AppUtils.parseAmountOrZero(((EditText) ViewFinder.find(rootView, R.id.pay_capital)).getText().toString()));
                            updateTotal();
                            // The default pay date is the current time, shown as yyyy-MM-dd HH:mm.
                            Date date = new Date();
                            payData.setDate(date);
                            ((TextView) ViewFinder.find(rootView, R.id.pay_date)).setText(DateUtils.format(date, "yyyy-MM-dd HH:mm"));
                            //是否默认全额还款
                            boolean defaultPayAll = getIntent().getBooleanExtra(PARAM_DEF_PAY_ALL, false);
                            // The flag asks loadLeftCapital to also fill the principal field with
                            // the outstanding amount.
                            loadLeftCapital(defaultPayAll);
                        }
                    }
                }));
    }

    /**
     * Sums the principal, interest and fee from payData, so 100, 2.5 and 0.5 give 103; it does
     * nothing while payData is null.
     */
    private void updateTotal() {
        if (payData != null) {
            TextView totalView = (TextView) ViewFinder.find(rootView, R.id.pay_total);
            double total = payData.getPrincipalCharge().getMoney()
                    + payData.getInterestCharge().getMoney()
                    + payData.getFeeCharge().getMoney();
            totalView.setText(AppUtils.formatMoney(total));
        }
    }

    /**
     * Copies the loaded charges into the form; setting each amount field fires its watcher, which
     * writes the same amount back into payData and refreshes the total.
     */
    private void fillForm() {
        if (payData != null) {
            FundAccount fundAccount = payData.getPrincipalCharge().getFundAccount();
            Date date = resolvePayDate(payData.getPrincipalCharge());

            JZImageView fundIcon = (JZImageView) ViewFinder.find(rootView, R.id.pay_fund_icon);
            TextView fundName = (TextView) ViewFinder.find(rootView, R.id.pay_fund_name);

            fundIcon.setImageName(fundAccount.getColorIcon());
            fundName.setText(fundAccount.getAccountName());

            TextView payDate = (TextView) ViewFinder.find(rootView, R.id.pay_date);
            payDate.setText(DateUtils.format(date, "yyyy-MM-dd HH:mm"));

            EditText payCapital = (EditText) ViewFinder.find(rootView, R.id.pay_capital);
            EditText payInterest = (EditText) ViewFinder.find(rootView, R.id.pay_interest);
            EditText payService = (EditText) ViewFinder.find(rootView, R.id.pay_service);
            EditText memo = (EditText) ViewFinder.find(rootView, R.id.pay_memo);

            payCapital.setText(AppUtils.formatMoney(payData.getPrincipalCharge().getMoney()));
            payInterest.setText(AppUtils.formatMoney(payData.getInterestCharge().getMoney()));
            payService.setText(AppUtils.formatMoney(payData.getFeeCharge().getMoney()));
            // The memo is taken from the principal charge only.
            memo.setText(payData.getPrincipalCharge().getMemo());

            // If the dialog does not exist yet, loadFundAccounts later preselects this account
            // from payData.
            if (fundSelector != null) {
                fundSelector.selectFundAccount(payData.getPrincipalCharge().getFundAccount());
            }
        }
    }

    /**
     * Joins the charge's date with the hour and minute from its detail time, so a day at 00:00
     * with detail time 14:30 gives that day at 14:30; an empty or unparsable detail time leaves
     * the date as it is.
     */
    private Date resolvePayDate(UserCharge userCharge) {
        Date date;
        if (TextUtils.isEmpty(userCharge.getDetailTime())) {
            date = userCharge.getDate();
        } else {
            try {
                Calendar calendar = Calendar.getInstance();
                // Only the hour and minute of the parsed time are kept; the calendar is then reset
                // to the charge's date.
                calendar.setTime(DateUtils.getTimeFormat().parse(userCharge.getDetailTime()));
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.setTime(userCharge.getDate());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                date = calendar.getTime();
            } catch (Exception e) {
                logger.d("concatDetailDate failed!", e);
                date = userCharge.getDate();
            }
        }
        return date;
    }

    @Override
    public void onClick(View v) {
        // Every button does nothing until payData has loaded.
        if (payData != null) {
            switch (v.getId()) {
                case R.id.pay_fund_container:
                    pickFundAccount();
                    break;
                case R.id.pay_date_container:
                    pickPayDate();
                    break;
                case R.id.pay_all_capital:
                    // Acts only once the outstanding principal is known; setting the text goes
                    // through the principal watcher into payData.
                    if (leftCapital != Double.MAX_VALUE) {
                        ((EditText) ViewFinder.find(rootView, R.id.pay_capital)).setText(AppUtils.formatMoney(leftCapital));
                    }
                    break;
                case R.id.save:
                    savePayCharge();
                    break;
                case R.id.delete:
                    confirmDelete();
                    break;
            }
        }
    }

    /**
     * Asks for confirmation before deleteCharge runs.
     */
    private void confirmDelete() {
        new DeleteConfirmDialog(this)
                .setConfirmButton("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteCharge();
                    }
                }).show();
    }

    private void deleteCharge() {
        // Uses loan, which is set only after loadChargeLoan finishes. The delete button is shown
        // only in edit mode.
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().removeCharges(this, loan.getUserId(), loan.getLoanId(), payData.getChargeId())
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToast("删除成功");
                        // Posting the loan id makes listening screens reload;
                        // AntLoanOpenListActivity reloads on any NameHolder.
                        JZApp.getEBus().post(new NameHolder(loan.getLoanId()));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败！");
                        logger.d("deleteLoanCharge failed!", throwable);
                    }
                }));
    }

    /**
     * Loads the current user's fund accounts, drops those whose parent id is in the filter list,
     * and gives the rest to the fund dialog, which is created on first use.
     */
    private void loadFundAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(asContext(), JZApp.getCurrentUserId())
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> fundAccounts) throws Exception {
                        ArrayList<FundAccount> out = new ArrayList<>(fundAccounts.size());
                        // leave out accounts whose parent is one of these fund ids
                        final List<String> mFilter = Arrays.asList("3", "16", "23", "29");
                        for (FundAccount account : fundAccounts) {
                            if (!mFilter.contains(account.getParent().getFundId())) {
                                out.add(account);
                            }
                        }
                        return out;
                    }
                })
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        if (fundSelector == null) {
                            fundSelector = new FundAccountDialog(asContext(), AntLoanEarlyPayActivity.this);
                        }
                        // Preselects the principal charge's account when payData has loaded;
                        // otherwise nothing is preselected.
                        FundAccount defSelected = payData == null ? null : payData.getPrincipalCharge().getFundAccount();
                        fundSelector.setFundAccounts(fundAccounts, defSelected);
                        if (fundSelector.getSelectedAccount() == null) {//当前没有选择
                            fundSelector.selectPosition(0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * In edit mode, or without payData, the outstanding text is hidden and leftCapital stays at
     * Double.MAX_VALUE, so the save limit does not apply.
     */
    private void loadLeftCapital(final boolean defSelected) {
        if (editMode || payData == null) {
            showLeftCapital(-1);
        } else {
            addDisposable(DataManager.getInstance().getAntCashNowLoanService()
                    .getLoanOutstanding(this, payData.getPrincipalCharge().getTypeId())
                    .compose(JZApp.<Double>workerSThreadChange())
                    .subscribe(new Consumer<Double>() {
                        @Override
                        public void accept(Double left) throws Exception {
                            // Stored for the pay-all button and for the limit in savePayCharge.
                            leftCapital = left;
                            showLeftCapital(left);
                            // Setting the text fires the principal watcher, so payData also gets
                            // the full amount.
                            if (defSelected) {
                                ((EditText) ViewFinder.find(rootView, R.id.pay_capital)).setText(AppUtils.formatMoney(left));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure the outstanding text is hidden, and leftCapital keeps its
                            // unknown value.
                            showLeftCapital(-1);
                            logger.d("getLoanLeftCapital failed!", throwable);
                        }
                    }));
        }
    }

    /**
     * Syncs the dialog to the charge's current account before showing it; does nothing until both
     * the dialog and payData exist.
     */
    private void pickFundAccount() {
        if (fundSelector != null && payData != null) {
            FundAccount selected = payData.getPrincipalCharge().getFundAccount();
            if (selected != null) {
                fundSelector.selectFundAccount(selected);
            }
            fundSelector.show();
        }
    }

    /**
     * The dialog and its listener are built once; the listener reads loan and payData each time a
     * date is picked.
     */
    private void pickPayDate() {
        if (datePicker == null) {
            datePicker = new DetailTimePickerDialog(this, new DetailTimePickerDialog.OnDetailTimeSelectListener() {
                @Override
                public void onDetailTimeSelected(Date date) {
                    if (loan != null) {
                        try {
                            // A date before the loan's start date is refused and the picker is
                            // reset to the charge's current date; if the start date can't be
                            // parsed, the picked date is accepted.
                            Date startDate = DateUtils.getDateFormat().parse(loan.getStartDate());
                            if (date.getTime() < startDate.getTime()) {
                                showToast("还款日期不可小于借款日期");
                                datePicker.setDate(resolvePayDate(payData.getPrincipalCharge()));
                                return;
                            }
                        } catch (ParseException e) {
                        }

                    }
                    // An accepted date goes into payData and into the date label.
                    payData.setDate(date);
                    TextView payDate = (TextView) ViewFinder.find(rootView, R.id.pay_date);
                    payDate.setText(DateUtils.format(date, "yyyy-MM-dd HH:mm"));
                }
            });
            datePicker.setTitle("选择日期");
        }
        datePicker.show();
    }

    @Override
    public void onFundAccountSelected(FundAccount account) {
        // A null account, or one picked before payData exists, is ignored.
        if (payData != null && account != null) {
            payData.setFundAccount(account);
            JZImageView fundIcon = (JZImageView) ViewFinder.find(rootView, R.id.pay_fund_icon);
            TextView fundName = (TextView) ViewFinder.find(rootView, R.id.pay_fund_name);
            fundIcon.setImageName(account.getColorIcon());
            fundName.setText(account.getAccountName());
        }
    }

    /**
     * Checks in order that the loan is loaded, an account is chosen, the date is not before the
     * loan start, principal and interest are not both zero, and the principal is within the
     * outstanding amount; the first failure shows a toast and stops.
     */
    private void savePayCharge() {
        if (loan == null) {
            return;
        }
        if (payData.getPrincipalCharge().getFundAccount() == null) {
            showToast("请选择还款账户");
            return;
        }
        try {
            Date loanStartDate = DateUtils.getDateFormat().parse(loan.getStartDate());
            if (resolvePayDate(payData.getPrincipalCharge()).getTime() < loanStartDate.getTime()) {
                showToast("还款日期不可小于借款日期(" + loan.getStartDate() + ")");
                return;
            }
        } catch (ParseException e) {
            showToast("日期格式异常");
            logger.d("ant loan start date format error!", e);
            return;
        }
        // A payment of fee only is refused here, since only principal and interest are tested.
        if (payData.getPrincipalCharge().getMoney() == 0 &&
                payData.getInterestCharge().getMoney() == 0) {
            showToast("还款本金与利息不能都为0！");
            return;
        }
        // With 500 outstanding, a principal of 600 is refused and 500 passes.
        if (payData.getPrincipalCharge().getMoney() > leftCapital) {
            showToast("还款本金不可大于待还本金：" + AppUtils.formatMoney(leftCapital));
            return;
        }
        EditText memo = (EditText) ViewFinder.find(rootView, R.id.pay_memo);
        // The memo has no watcher, so it is read from the field only at save time.
        payData.setMemo(memo.getText().toString());
        addDisposable(DataManager.getInstance().getAntCashNowLoanService().saveCharges(this, payData)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToast("保存成功！");
                        // After a successful save, the loan id is posted so list screens reload;
                        // the activity then closes and a delayed sync is requested.
                        JZApp.getEBus().post(new NameHolder(loan.getLoanId()));
                        finish();
                        JZApp.doDelaySync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("保存失败!");
                        logger.d("addOrModifyLoanPayCharges failed!", throwable);
                    }
                }));
    }
}
