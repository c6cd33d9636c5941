/*
 * Lets the user create a new loan drawn from a fund, or edit or delete an existing one, through
 * the loan service. onCreate picks the mode from which intent extra is set. Edit mode loads the
 * loan by id. New mode builds a fresh loan with a random id, the current user and today's start
 * date, then loads its fund. The loan, fund, quota and account-list loads each finish later and
 * write into shared fields, so showLoan must cope with parts that are still null. The pickers
 * change the loan in place, and checkInput copies the typed amount, rate and memo into it before
 * saveLoan stores it and posts a change event.
 */
package com.lormevio.accounting.jz.antLoan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.DeleteConfirmDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.OptionPickerDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.StringIntHolder;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.AntCashNowLoan;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 添加/编辑借款
 */
public class AddAntLoanActivity extends BaseActivity implements View.OnClickListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * A non-empty value under this key makes onCreate open the screen in edit mode.
     */
    private static final String EXTRA_ANT_LOAN_ID = "PARAM_ANT_LOAN_ID";
    /**
     * Read only when no loan id is given, and passed to loadFund to find the fund the new loan
     * draws from.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    /**
     * The fund the loan draws from. It is set by loadFund in new mode or taken from the loaded
     * loan in edit mode, and is null until then. While it is null, checkInput skips the fund quota
     * cap and showLoan leaves the repay-day text unset.
     */
    private AntCashNow fund;
    /**
     * In edit mode this stays null until loadLoan returns, which is why onClick and
     * loadTargetFunds check it before use.
     */
    private AntCashNowLoan loan;
    private boolean editMode;
    private View rootView;
    /**
     * Stays at Double.MAX_VALUE until loadMaxLoan reports a limit, so before that, or in edit
     * mode, only the fund quota (if a fund is loaded) caps the amount in checkInput.
     */
    private double maxLoan = Double.MAX_VALUE;
    /**
     * Shared by the duration and pay-type pickers. Each show method resets its title, items,
     * selection and confirm listener, so nothing from the other picker carries over.
     */
    private OptionPickerDialog optionPicker;
    private FundAccountDialog fundPicker;
    private YearMonthDayPickerDialog datePicker;
    /**
     * Sends the account chosen in the fund picker to the target fund when true, and to the pay
     * fund when false. The only assignment here, in onClick, sets it to true.
     */
    private boolean selectingTargetFund = true;

    /**
     * Intent for adding a new loan against the fund with this id.
     */
    public static Intent createFundIntent(@NonNull Context context, @NonNull String fundId) {
        Intent intent = new Intent(context, AddAntLoanActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    /**
     * Intent for editing the stored loan with this id; the loan id takes precedence if both extras
     * were set.
     */
    public static Intent createLoanIntent(@NonNull Context context, @NonNull String loanId) {
        Intent intent = new Intent(context, AddAntLoanActivity.class);
        intent.putExtra(EXTRA_ANT_LOAN_ID, loanId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ant_loan);
        String loanId = getIntent().getStringExtra(EXTRA_ANT_LOAN_ID);
        // An empty string counts as absent, so it opens new mode.
        editMode = !TextUtils.isEmpty(loanId);
        // initViews must run before loading, because it reads editMode for the title and delete
        // button and sets rootView, which showLoan needs.
        initViews();
        if (editMode) {
            loadLoan(loanId);
        } else {
            loan = new AntCashNowLoan(UUID.randomUUID().toString());
            loan.setUserId(JZApp.getCurrentUserId());
            loan.setStartDate(DateUtils.getDateFormat().format(new Date()));
            String fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
            loadFund(fundId);
            // The fund is still loading here, so this first pass shows only the new loan's
            // defaults.
            showLoan();
        }
        // Runs in both modes. The bus subscription below reloads the list whenever a data or
        // account change is posted, so the picker reflects edits made on other screens.
        loadTargetFunds();
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof DataChangedEvent2
                        || o instanceof AccountChangedEvent) {
                    loadTargetFunds();
                }
            }
        }));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Focuses the amount field once creation has finished, so the user can type straight away.
        ViewFinder.find(rootView, R.id.loan_money).requestFocus();
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (editMode) {
            toolbar.setTitle("修改借款");
        } else {
            toolbar.setTitle("添加借款");
        }
        // In immersive mode the toolbar is padded by the status bar height so its content is not
        // drawn under the status bar.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        // Deleting only makes sense for a loan that already exists, so the button is hidden for
        // new loans.
        ViewFinder.find(rootView, R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
        ViewFinder.find(rootView, R.id.target_account_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.loan_date_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.loan_duration_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.loan_pay_type_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.save).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete).setOnClickListener(this);
        AppUtils.setupNumberInput((EditText) ViewFinder.find(rootView, R.id.loan_money));
        AppUtils.setupNumberInput((EditText) ViewFinder.find(rootView, R.id.loan_rate));
    }

    private void showLoan() {
        // A zero amount counts as not entered and leaves the field untouched, so a new loan shows
        // an empty box instead of 0.
        if (loan.getTotalLoan() != 0) {
            ((EditText) ViewFinder.find(rootView, R.id.loan_money)).setText(AppUtils.formatNumber(loan.getTotalLoan()));
        }
        if (loan.getTargetFund() != null) {
            ((JZImageView) ViewFinder.find(rootView, R.id.target_fund_icon))
                    .setImageName(loan.getTargetFund().getColorIcon());
            ((TextView) ViewFinder.find(rootView, R.id.target_fund_name))
                    .setText(loan.getTargetFund().getAccountName());
        }
        if (!TextUtils.isEmpty(loan.getStartDate())) {
            ((TextView) ViewFinder.find(rootView, R.id.loan_date)).setText(loan.getStartDate());
        }
        ((TextView) ViewFinder.find(rootView, R.id.loan_duration)).setText(loan.getDuration() + "个月");
        ((TextView) ViewFinder.find(rootView, R.id.loan_pay_type)).setText(AntCashNowLoan.getPayTypeName(loan.getPayType()));
        EditText rateText = (EditText) ViewFinder.find(rootView, R.id.loan_rate);
        // A stored rate outside the open range 1 to 10, for example 0, clears the box, so the user
        // must type a rate before checkInput will pass.
        if (loan.getRate() > 1 && loan.getRate() < 10) {
            rateText.setText(AppUtils.formatNumber(loan.getRate()));
        } else {
            rateText.setText("");
        }
        // The repay day comes from the fund, not the loan, so it is shown only once a fund is
        // known.
        if (fund != null) {
            ((TextView) ViewFinder.find(rootView, R.id.loan_pay_date))
                    .setText(String.format(Locale.getDefault(), "每月%d日", fund.getRepayDate()));
        }
        if (!TextUtils.isEmpty(loan.getMemo())) {
            ((EditText) ViewFinder.find(rootView, R.id.loan_memo)).setText(loan.getMemo());
        }
    }

    /**
     * Checks the fields in a fixed order: amount, limit, target account, rate. It stops at the
     * first failure with one toast and returns false. The amount is written into the loan before
     * the target check, while the rate and memo are written only when every check passes.
     */
    private boolean checkInput() {
        boolean isOk;
        double money = AppUtils.parseAmountOrZero(((EditText) ViewFinder
                .find(rootView, R.id.loan_money)).getText().toString());
        if (money == 0) {
            showToast("请输入借款金额");
            isOk = false;
        } else {
            // The cap is the smaller of the service quota and the fund quota. For example, maxLoan
            // 5000 and a fund quota of 8000 give a cap of 5000, so entering 6000 fails. With no
            // fund and maxLoan untouched, the cap is Double.MAX_VALUE.
            double max = Math.min(maxLoan, (fund == null ? maxLoan : fund.getQuota()));
            if (money > max) {
                showToast("最多可借" + AppUtils.formatNumber(max));
                isOk = false;
            } else {
                loan.setTotalLoan(money);
                if (loan.getTargetFund() == null) {
                    showToast("请选择入款账户");
                    isOk = false;
                } else {
                    EditText loanRateText = (EditText) ViewFinder.find(rootView, R.id.loan_rate);
                    // An empty box gets its own prompt. Typed text such as "0" parses to zero and
                    // then fails the range check below.
                    if (loanRateText.length() == 0) {
                        showToast("请输入利率值");
                        isOk = false;
                    } else {
                        double rate = AppUtils.parseAmountOrZero(loanRateText.getText().toString());
                        // Accepted rate range is 1 to 10 inclusive; showLoan only shows a
                        // stored rate strictly between 1 and 10, so a saved rate of exactly 1 or
                        // 10 shows as empty on reopen.
                        if (rate < 1 || rate > 10) {
                            showToast("利率值不合理，建议调整！");
                            isOk = false;
                        } else {
                            isOk = true;
                            loan.setRate(rate);
                            EditText memoText = (EditText) ViewFinder.find(rootView, R.id.loan_memo);
                            loan.setMemo(memoText.getText().toString());
                        }
                    }
                }
            }
        }
        return isOk;
    }

    @Override
    public void onClick(View v) {
        // Ignores every click until a loan exists, which in edit mode means until loadLoan has
        // returned.
        if (loan == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.target_account_container:
                // Set before the picker opens so onFundAccountSelected writes the choice to the
                // target fund.
                selectingTargetFund = true;
                showFundPicker(loan.getTargetFund());
                break;
            case R.id.loan_date_container:
                showStartDatePicker();
                break;
            case R.id.loan_duration_container:
                showDurationPicker();
                break;
            case R.id.loan_pay_type_container:
                showPayTypePicker();
                break;
            case R.id.save:
                saveLoan();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
        }
    }

    private void showDeleteConfirm() {
        new DeleteConfirmDialog(this)
                .setConfirmButton("删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteLoan();
                    }
                })
                .show();
    }

    /**
     * On success it posts the loan id with code 2, while saveLoan posts 0 for a new loan and 1 for
     * an edit, so listeners can tell the three cases apart. On failure it logs and shows a toast,
     * and the screen stays open.
     */
    private void deleteLoan() {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService()
                .removeLoan(this, loan.getUserId(), loan.getLoanId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer i) throws Exception {
                        showToast("删除成功");
                        JZApp.getEBus().post(new StringIntHolder(loan.getLoanId(), 2));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        showToast("删除失败！");
                        logger.d("deleteLoan failed!", e);
                    }
                }));
    }

    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        // Either field may change, so the whole form is redrawn afterwards.
        if (selectingTargetFund) {
            loan.setTargetFund(fundAccount);
        } else {
            loan.setPayFund(fundAccount);
        }
        showLoan();
    }

    private void showFundPicker(FundAccount selected) {
        // The picker is only built when the first account list arrives, so a tap before that does
        // nothing.
        if (fundPicker != null) {
            if (selected != null) {
                fundPicker.selectFundAccount(selected);
            }
            fundPicker.show();
        }
    }

    private void showDurationPicker() {
        if (optionPicker == null) {
            optionPicker = new OptionPickerDialog(this, null, null);
        }
        // The two lists are parallel: the same index gives the label and the month count.
        final List<String> durationNames = new ArrayList<>(Arrays.asList("3个月", "6个月", "12个月"));
        final List<Integer> durations = new ArrayList<>(Arrays.asList(3, 6, 12));
        // i counts the options before the first one equal to the current duration. If there is no
        // match it ends equal to the list size.
        int i = 0;
        for (Integer duration : durations) {
            if (duration != loan.getDuration()) {
                i++;
            } else {
                break;
            }
        }
        // 当前期限不在默认选项中时追加为新选项
        if (i == durationNames.size()) {
            // For example, a duration of 9 leaves i at 3. "9个月" and 9 are appended, so index 3 is
            // valid and preselects the current value.
            durationNames.add(loan.getDuration() + "个月");
            durations.add(loan.getDuration());
        }
        optionPicker.setTitle("借款期限");
        optionPicker.setItems(durationNames);
        optionPicker.setSelectedIndex(i);
        optionPicker.setOnConfirmListener(new Runnable() {
            @Override
            public void run() {
                int index = optionPicker.getSelectedIndex();
                // An index of -1 means nothing is selected, so the loan is left unchanged.
                if (index != -1) {
                    loan.setDuration(durations.get(index));
                    ((TextView) ViewFinder.find(rootView, R.id.loan_duration))
                            .setText(durationNames.get(index));
                }
            }
        });
        optionPicker.show();
    }


    private void showPayTypePicker() {
        if (optionPicker == null) {
            optionPicker = new OptionPickerDialog(this, null, null);
        }
        final String[] names = {"先息后本", "每月等额"};
        final int[] values = {1, 2};
        optionPicker.setTitle("还款方式");
        optionPicker.setItems(names);
        // Pay types 1 and 2 map to picker indices 0 and 1 by subtracting 1, and the values array
        // maps the chosen index back.
        optionPicker.setSelectedIndex(loan.getPayType() - 1);
        optionPicker.setOnConfirmListener(new Runnable() {
            @Override
            public void run() {
                int index = optionPicker.getSelectedIndex();
                if (index != -1) {
                    loan.setPayType(values[index]);
                    ((TextView) ViewFinder.find(rootView, R.id.loan_pay_type)).setText(names[index]);
                }
            }
        });
        optionPicker.show();
    }

    private void showStartDatePicker() {
        if (datePicker == null) {
            datePicker = new YearMonthDayPickerDialog(this, new YearMonthDayPickerDialog.OnDateSelectListener() {
                @Override
                public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
                    // Both calendars have their time reset, so the comparison is by day only:
                    // today is accepted and tomorrow is refused.
                    Calendar cd = Calendar.getInstance();
                    cd.set(year, monthOfYear, dayOfMonth);
                    DateUtils.resetTime(cd);
                    Calendar now = Calendar.getInstance();
                    DateUtils.resetTime(now);
                    if (cd.getTime().after(now.getTime())) {
                        showToast("不支持未来日期借款");
                    } else {
                        // monthOfYear is zero-based, as Calendar.set above expects, so 1 is added
                        // for the stored string. Year y, month index 0 and day 5 become "y-01-05".
                        String startDate = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        loan.setStartDate(startDate);
                        showLoan();
                    }
                }
            });
            datePicker.setTitle("选择日期");
        }
        if (!TextUtils.isEmpty(loan.getStartDate())) {
            // Splits the stored year-month-day string on dashes and subtracts 1 from the month to
            // get back to the picker's zero-based month.
            String[] dates = loan.getStartDate().split("-");
            int year = Integer.valueOf(dates[0]);
            int month = Integer.valueOf(dates[1]) - 1;
            int day = Integer.valueOf(dates[2]);
            datePicker.setSelectedDate(year, month, day, false);
        }
        datePicker.show();
    }

    /**
     * In edit mode the fund comes from the loaded loan itself. If the account list already
     * arrived, the picker's selection is matched to the loan's target. loadMaxLoan then only hides
     * the limit line, because the mode is edit.
     */
    private void loadLoan(String loanId) {
        addDisposable(DataManager.getInstance().getAntCashNowLoanService()
                .getLoanById(this, loanId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<AntCashNowLoan>>() {
                    @Override
                    public void accept(Optional<AntCashNowLoan> loanOptional) throws Exception {
                        if (loanOptional.isPresent()) {
                            loan = loanOptional.get();
                            fund = loan.getThisFund();
                            if (fundPicker != null) {
                                fundPicker.selectFundAccount(loan.getTargetFund());
                            }
                            showLoan();
                            loadMaxLoan();
                        } else {
                            showToast("读取失败！");
                            finish();
                        }
                    }
                }));
    }

    /**
     * Attaches the found fund to the new loan and fetches its available quota. If no fund matches
     * the id, the screen shows a toast and closes.
     */
    private void loadFund(String fundId) {
        addDisposable(DataManager.getInstance().getAntCashNowService()
                .getAntCashNowByFundId(this, fundId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<AntCashNow>>() {
                    @Override
                    public void accept(Optional<AntCashNow> fundOptional) throws Exception {
                        if (fundOptional.isPresent()) {
                            fund = fundOptional.get();
                            loan.setThisFund(fund);
                            loadMaxLoan();
                        } else {
                            showToast("账户未找到！");
                            finish();
                        }
                    }
                }));
    }

    /**
     * Builds the list of accounts that can receive the loan by dropping every account whose parent
     * fund id is in a fixed exclusion list.
     */
    private void loadTargetFunds() {
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(this.asContext(), JZApp.getCurrentUserId())
                .map(new Function<List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> apply(List<FundAccount> accounts) throws Exception {
                        ArrayList<FundAccount> filters = new ArrayList<>(accounts.size());
                        // 这些父账户类型下的账户不能作为入款账户
                        List<String> disableFunds = Arrays.asList("3", "16", "23", "29");
                        for (FundAccount account : accounts) {
                            if (!disableFunds.contains(account.getParent().getFundId())) {
                                filters.add(account);
                            }
                        }
                        return filters;
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) {
                        // The dialog is built on the first result and reused. Later results
                        // replace its accounts and keep the loan's current target selected.
                        if (fundPicker == null) {
                            fundPicker = new FundAccountDialog(asContext(), AddAntLoanActivity.this);
                        }
                        // In edit mode the loan may still be null here. Then no default is chosen,
                        // and loadLoan syncs the picker once it returns.
                        FundAccount selected = loan != null ? loan.getTargetFund() : null;
                        fundPicker.setFundAccounts(accounts, selected);
                        // A loan without a target takes the picker's current selection, or the
                        // first account if nothing is selected, and the form is redrawn to show
                        // it.
                        if (loan != null && loan.getTargetFund() == null) {
                            if (fundPicker.getSelectedAccount() == null) {
                                fundPicker.selectPosition(0);
                            }
                            loan.setTargetFund(fundPicker.getSelectedAccount());
                            showLoan();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        logger.d("load FundAccount failed ->", e);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Only a new loan with a known fund asks for the available quota, looked up by the fund's
     * account id. The result replaces maxLoan and is shown under the amount. Otherwise the limit
     * line is hidden and maxLoan keeps its initial value.
     */
    private void loadMaxLoan() {
        if (!editMode && fund != null) {
            addDisposable(DataManager.getInstance().getAntCashNowService()
                    .getAntCashAvailableQuota(this, fund.getFundAccount().getFundId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Double>() {
                        @Override
                        public void accept(Double max) throws Exception {
                            maxLoan = max;
                            TextView maxDesc = (TextView) ViewFinder.find(rootView, R.id.loan_max_desc);
                            maxDesc.setVisibility(View.VISIBLE);
                            maxDesc.setText(String.format("最多可借%s", AppUtils.formatNumber(max)));
                        }
                    }));
        } else {
            ((TextView) ViewFinder.find(rootView, R.id.loan_max_desc)).setVisibility(View.GONE);
        }
    }

    /**
     * The save runs only if checkInput passed, which also copied the form into the loan. A result
     * above zero counts as success; then the screen closes, the change event carries 1 for an edit
     * or 0 for a new loan, and a delayed sync is requested.
     */
    private void saveLoan() {
        if (checkInput()) {
            addDisposable(DataManager.getInstance().getAntCashNowLoanService()
                    .saveLoan(this, loan)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer result) throws Exception {
                            if (result > 0) {
                                showToast("保存成功！");
                                finish();
                                JZApp.getEBus().post(new StringIntHolder(loan.getLoanId(), editMode ? 1 : 0));
                                JZApp.doDelaySync();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            showToast("保存失败！");
                            logger.d("保存失败", e);
                        }
                    }));
        }
    }
}
