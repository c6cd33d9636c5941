/*
 * Shows a form for adding an extra amount to an existing loan or debt record, or for viewing,
 * editing and deleting one existing charge of it. onCreate picks the layout from the type extra,
 * then loads the LoanOwed by id on a background stream. Only after that record arrives are the
 * views wired, the existing charge loaded (when a charge id was passed) and the repaid total
 * computed. The shared fields loanOwed, userCharge, fundAccount and selectedDate are filled by
 * those callbacks and by the account and date pickers, and submit() validates them before choosing
 * add or update. Each successful write posts a LoanOwedEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import a.a.f.g;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.view.ViewUtils;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.dialog.AccountSelectDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.data.DataManager;
import com.f.a.c_2;
import com.f.a.d_2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Click handling and the date-picker and account-picker callbacks all write into the same form
 * state held in the fields below.
 */
public class AdditionalLoanOwedActivity extends BaseActivity
        implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
                AccountSelectDialog.FundAccountPickedListener {

    /**
     * Intent extra keys filled by createIntent. A missing or empty charge id means add mode rather
     * than edit mode.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Formats with exactly two decimal places, so 1200 becomes "1200.00". It is used for the input
     * prefill and for every amount shown in a dialog.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    private LoanOwed loanOwed;
    private UserCharge userCharge;
    /**
     * Account chosen in the picker; submit refuses to save while it is null.
     */
    private FundAccount fundAccount;
    /**
     * Set only by onDateSet, which stores it at midnight and never earlier than the loan date.
     */
    private Date selectedDate;

    private View containerView;
    private ClearEditText moneyInput;
    private ClearEditText memoInput;

    /**
     * True when a charge id was passed. This selects edit mode, switches saving to updateLoanOwed
     * and enables the balance check in submit.
     */
    private boolean hasChargeRecord;

    private DatePickerDialog datePickerDialog;
    private AccountSelectDialog accountDialog;
    /**
     * Filled asynchronously by loadRepaidTotal and read by confirmDelete and submit. Both stay 0.0
     * until that list arrives.
     */
    private double totalOwedMoney;
    private double repaidMoney;


    /**
     * Builds the launch intent. A loanOwedType of 0 gives the loan layout and any other value the
     * owed layout; pass a null or empty chargeId to add a new amount.
     */
    public static Intent createIntent(Context context, String loanOwedId, int loanOwedType, String chargeId) {
        Intent intent = new Intent(context, AdditionalLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the loan loads, because initViews looks its views up in
        // it.
        setLayoutByType();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Loads the loan by the id from the intent extra; nothing else on the screen works without
        // it.
        addDisposable(DataManager.getInstance().getLoanOwedManager().getLoanOwedById(this,loanOwedId)
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object result) throws Exception {
                        handleResult((Result<LoanOwed>) result);
                    }

                    public void handleResult(Result<LoanOwed> result) {
                        loanOwed = result.isPresent() ? result.get() : null;
                        // A missing record closes the screen before any view or field is set up,
                        // so all later code may assume loanOwed is non-null.
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                            return;
                        }
                        // Order matters here: initViews creates containerView and accountDialog,
                        // which loadChargeRecord uses, and loadRepaidTotal reads the loan's type
                        // and amount.
                        initViews();
                        loadChargeRecord();
                        loadRepaidTotal();
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable error) {
                        logger.b("getLoanOwedById failed->", error);
                    }
                }));

        // When accounts change, the picker list is reloaded. An event that arrives before loanOwed
        // has loaded is skipped.
        addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangeEvent && loanOwed != null) {
                    loadAccountOptions(loanOwed.getTargetFund());
                }
            }
        }));

    }

    private void setLayoutByType() {
        // A missing extra defaults to 0 and selects the loan layout. isLoanType later decides by
        // the loaded record's own type, not by this extra.
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        setContentView(type == 0 ? R.layout.activity_additional_loan : R.layout.activity_additional_owed);
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewUtils.findView(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        moneyInput = ViewUtils.findView(containerView, R.id.money);
        memoInput = ViewUtils.findView(containerView, R.id.memo);
        // An isEnd of 0 hides the person row; any other value shows it with the lender or borrower
        // name.
        if(loanOwed.getIsEnd() == 0){
            ViewUtils.findView(containerView,R.id.rl_person).setVisibility(View.GONE);
        } else{
            ViewUtils.findView(containerView,R.id.rl_person).setVisibility(View.VISIBLE);
            ((TextView)ViewUtils.findView(containerView,R.id.person)).setText(loanOwed.getLenderOrBorrower());
        }

        // The dialog reports picks back through onFundAccountSelected. It must exist before
        // loadAccountOptions runs or the account row is clicked.
        accountDialog = new AccountSelectDialog(this, this);

        AppUtils.limitMoneyInput(moneyInput);
        AppUtils.limitMemoInput(this, memoInput);

        // Listeners are attached last, once accountDialog exists.
        ViewUtils.findView(containerView, R.id.target_account).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.ll_date).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.ok).setOnClickListener(this);
    }


    /**
     * Chooses edit or add mode from the charge id extra. In edit mode the delete button shows, the
     * form is locked for a record whose isEnd is 1, and the charge is fetched so
     * fillFormWithCharge can prefill it. In add mode the account list loads with nothing
     * preselected and the date defaults through setDefaultDate.
     */
    private void loadChargeRecord() {
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (!TextUtils.isEmpty(chargeId)) {
            hasChargeRecord = true;
            JZImageView deleteView = ViewUtils.findView(containerView, R.id.delete);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(this);
            // disableEditing hides the delete button again, so an ended record shows its charge
            // read-only.
            if(loanOwed.getIsEnd() == 1){
                disableEditing();
            }
            addDisposable(DataManager.getInstance().getChargeManager().getChargeRecordById(this, chargeId)
                    .a(JZApp.workerSThreadChange())
                    .a(new g() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleResult((Result<UserCharge>) o);
                        }

                        public void handleResult(Result<UserCharge> result) {
                            if (result.isPresent()) {
                                userCharge = result.get();
                                fillFormWithCharge();
                            } else {
                                showToast("读取失败！");
                            }
                        }
                    }, new g() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleError((Throwable) o);
                        }

                        public void handleError(Throwable error) {
                            logger.d("getChargeRecordById failed->", error);
                        }
                    }));
        } else {
            hasChargeRecord = false;
            loadAccountOptions((FundAccount) null);
            ViewUtils.findView(containerView, R.id.delete).setVisibility(View.GONE);
            setDefaultDate();
        }
    }

    /**
     * Copies the loaded charge into the form. The date goes through onDateSet, so it is validated
     * and formatted the same way as a picked date. For an ended record the memo row shows only
     * when the memo is non-empty.
     */
    private void fillFormWithCharge() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
            return;
        }
        String money = moneyFormat.format(userCharge.getMoney());
        // drop a trailing decimal point
        String moneyText = money.charAt(money.length() - 1) == '.' ? money.substring(0, money.length() - 1) : money;
        moneyInput.setText(moneyText);
        loadChargeAccount(userCharge);
        memoInput.setText(userCharge.getMemo());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(userCharge.getDate());
        // Calendar.MONTH is zero-based, which is what onDateSet passes on to Calendar.set.
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        ((TextView) ViewUtils.findView(containerView, R.id.ok)).setText("保存");
        if (loanOwed.getIsEnd() == 1) {
            ViewUtils.findView(containerView, R.id.ll_memo)
                    .setVisibility(!TextUtils.isEmpty(userCharge.getMemo()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Locks the form read-only. The ok and delete buttons, icon and arrows are hidden, the inputs
     * and the account and date rows are disabled, and their text takes the colour from the skin
     * key.
     */
    private void disableEditing() {
        ViewUtils.findView(containerView, R.id.ok).setVisibility(View.GONE);
        ViewUtils.findView(containerView, R.id.delete).setVisibility(View.GONE);
        ViewUtils.findView(containerView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewUtils.findView(containerView, R.id.account_arrow).setVisibility(View.GONE);
        ViewUtils.findView(containerView, R.id.date_arrow).setVisibility(View.GONE);
        moneyInput.setEnabled(false);
        memoInput.setEnabled(false);
        int textColor = d_2.a().e().b("skin_color_text_second");
        moneyInput.setTextColor(textColor);
        moneyInput.setTextColor(textColor);
        memoInput.setTextColor(textColor);
        ViewUtils.findView(containerView, R.id.target_account).setEnabled(false);
        ViewUtils.findView(containerView, R.id.ll_date).setEnabled(false);
        ((TextView) ViewUtils.findView(containerView, R.id.date)).setTextColor(textColor);
        ((TextView) ViewUtils.findView(containerView, R.id.account_type_name)).setTextColor(textColor);
    }

    /**
     * Picks which account to preselect for an existing charge. When the charge sits on the loan's
     * own fund, the account comes from the paired transfer charge fetched by charge id; otherwise
     * the charge's own account is used. In both cases hideClosedAccount may turn the account into
     * null.
     */
    private void loadChargeAccount(UserCharge charge) {
        if (charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
            addDisposable(DataManager.getInstance().getChargeManager().getTransferCharge(this, charge.getChargeId())
                    .a(JZApp.workerSThreadChange())
                    .a(new g() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleResult((Result<UserCharge>) o);
                        }

                        public void handleResult(Result<UserCharge> result) {
                            if (result.isPresent()) {
                                loadAccountOptions(hideClosedAccount(result.get().getFundAccount()));
                            } else {
                                showToast("查询流水失败！");
                            }
                        }
                    }, new g() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleError((Throwable) o);
                        }

                        public void handleError(Throwable throwable) {
                            logger.d("getTransferCharge failed->", throwable);
                        }
                    }));
        } else {
            loadAccountOptions(hideClosedAccount(charge.getFundAccount()));
        }
    }

    /**
     * An account with operation type 2 yields null, so the picker opens with nothing preselected;
     * a null input passes through unchanged.
     */
    private FundAccount hideClosedAccount(FundAccount account) {
        if (account != null && account.getOperationType() == 2) {
            return null;
        }
        return account;
    }

    // today, or the loan date if that is later
    private void setDefaultDate() {
        int year;
        Calendar calendar = Calendar.getInstance();
        // With the time cleared, a loan dated today is not before today. Example: today 10 March
        // and loan 15 March give 15 March, while a loan on 1 March gives 10 March.
        AppUtils.clearTime(calendar);
        Date additionalDate = loanOwed.getLoanOwedDate();
        if (calendar.getTime().after(additionalDate)) {
            year = calendar.get(Calendar.YEAR);
        } else {
            calendar.setTime(additionalDate);
            year = calendar.get(Calendar.YEAR);
        }
        onDateSet(year, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.target_account:
                // The current choice is passed in so the dialog highlights it.
                accountDialog.setSelectedAccount(fundAccount);
                accountDialog.show();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.ll_date:
                showDatePicker();
                break;

            case R.id.ok:
                submit();
                break;
        }
    }

    /**
     * The picker is built once, on first use, with its title chosen by loan type; every later
     * click reuses it.
     */
    private void showDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
            String title = isLoanType() ? "追加借出日期" : "追加欠款日期";
            datePickerDialog.setTitle(title);
        }
        datePickerDialog.show();
    }

    /**
     * Sums this loan's charges into repaidMoney and sets totalOwedMoney to the loan amount plus
     * that sum. For type 0 only charges with bill id "8" count; for other types only bill id "7".
     * Example: a loan of 1000 with counted charges of 200 and 100 gives repaidMoney 300 and
     * totalOwedMoney 1300. An empty list leaves totalOwedMoney equal to the loan amount.
     */
    private void loadRepaidTotal(){
        DataManager.getInstance().getLoanOwedManager().getLoanOwedCharges(this, JZApp.getCurrentUser().getUserId(),loanOwed)
                .a(JZApp.workerSThreadChange())
                .e(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleList((List<UserCharge>) o);
                    }

                    public void handleList(List<UserCharge> list) {
                        int size = list.size();
                        double totalRepaid = 0.0;
                        if (size > 0) {
                            for (UserCharge charge : list) {
                                String billId = charge.getBillId();
                                if (loanOwed.getType() == 0) {
                                    if (billId.equals("7")) {
                                        charge.getMoney();
                                    } else if(billId.equals("8")){
                                        totalRepaid +=  charge.getMoney();
                                    }
                                } else {
                                    if (billId.equals("7")) {
                                        totalRepaid += charge.getMoney();
                                    } else if (billId.equals("8")) {
                                        charge.getMoney();
                                    }
                                }
                            }
                        }
                        totalOwedMoney = loanOwed.getLoanOwedMoney()+totalRepaid;
                        repaidMoney= totalRepaid;

                    }
                });
    }

    /**
     * Blocks deletion when removing this charge would push the balance below zero, where remain =
     * totalOwedMoney - charge - repaidMoney. With 1300 and 300, a charge of 1200 gives -200, so an
     * info dialog shows 200.00; a charge of 400 gives 600, and the user is asked to confirm.
     */
    private void confirmDelete() {
        double remain = totalOwedMoney-userCharge.getMoney()-repaidMoney;
        if(remain < 0){
            String text;
            if(isLoanType()){
                text = "该流水不能删除哦，删除后剩余借出款会变为-" +
                        moneyFormat.format(Math.abs(remain)) + "哦!";
            } else{
                text = "该流水不能删除哦，删除后剩余欠款会变为+" +
                        moneyFormat.format(Math.abs(remain)) + "哦!";
            }
            new ConfirmDialog2(this)
                    .setMessage(text)
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else{
            new ConfirmDialog2(this).setMessage("您确定删除该条数据吗?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion starts only from the positive button. The dialog closes at
                            // once while the write runs.
                            deleteLoanOwedCharge();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }


    /**
     * Reloads the current user's accounts and hands them to the picker with selectedAccount
     * preselected, where null means none. It runs in add mode, after an existing charge's account
     * is resolved, and on each AccountChangeEvent with the loan's target fund. A failure is logged
     * and shown as a toast.
     */
    private void loadAccountOptions(final FundAccount selectedAccount) {
        addDisposable(DataManager.getInstance().getFundAccountManager()
                .getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleList((List<FundAccount>) o);
                    }

                    public void handleList(List<FundAccount> userFunds) {
                        accountDialog.setAccountList(userFunds, selectedAccount);
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Validates in a fixed order and stops at the first failure: empty or zero amount, a date
     * before the loan date, the resulting balance in edit mode, then a missing account. Only after
     * all checks pass does it save directly or first ask how interest should change.
     */
    private void submit() {
        String moneyStr = moneyInput.getText().toString();
        if ("".equals(moneyStr)) {
            showToast("请输入有效的金额");
            return;
        } else if (moneyStr.length() > 0 && Double.valueOf(moneyStr) == 0) {
            showToast("请输入有效的金额");
            return;
        }

        // Repeats the rule onDateSet enforces, against the same loan date.
        if(selectedDate.before(loanOwed.getLoanOwedDate())){
            String errorMsg = isLoanType()?"收款日期不能小于借出日期":"还款日期不能小于借入日期";
            showToast(errorMsg);
            return;
        }

        if (hasChargeRecord) {
            // Balance after replacing the old charge amount with the new one. Example:
            // totalOwedMoney 1300, an old charge of 1200, repaidMoney 300 and a new amount of 100
            // give -100. The dialog then asks for at least |1300 - 1200 - 300| = 200.00; any new
            // amount of 200 or more passes.
            double tempTotalOwed = totalOwedMoney-userCharge.getMoney()+Double.valueOf(moneyStr)-repaidMoney;
            if (tempTotalOwed < 0) {
                String errorStr  = "修改后的金额需要≥"
                        + moneyFormat.format(Math.abs(totalOwedMoney - userCharge.getMoney() - repaidMoney));
                String lastText;
                if(isLoanType()){
                    lastText = "，否则剩余借出款会为负哦!";
                } else {
                    lastText = "，否则剩余欠款会为正哦!";
                }
                String text = errorStr + lastText;
                new ConfirmDialog2(this).setMessage(text)
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                return;
            }
        }
        final String memo = memoInput.getText().toString();
        if (fundAccount == null) {
            showToast("请输入资金账户");
            return ;
        }

        // The interest dialog appears only when interestType is 0, isInterest is 1 and the rate is
        // non-zero. That dialog sets interestType before it saves.
        if(loanOwed.getInterestType() == 0 && loanOwed.getIsInterest() == 1
                && loanOwed.getRate() != 0){
            showInterestChangeDialog(Double.valueOf(moneyStr),memo);
        } else{
            saveCharge(Double.valueOf(moneyStr), memo);
        }
    }

    /**
     * hasChargeRecord alone decides between creating a new charge and updating the loaded one.
     */
    private void saveCharge(double moneyStr, String memo) {
        if (!hasChargeRecord) {
            addLoanOwed(moneyStr, memo);
        } else {
            updateLoanOwed(moneyStr, memo);
        }
    }

    /**
     * Asks whether interest keeps using the original loan amount or uses that amount plus
     * additionalMoney from the selected date on. Example: a loan of 1000 plus 200 shows 1000.00 in
     * the no-change option and 1200.00 in the change option. Tapping an option recolours both
     * buttons and writes interestType 1 or 2 onto the in-memory loanOwed.
     */
    private void showInterestChangeDialog(final double additionalMoney, final String memo) {
        final Dialog dialog = new Dialog(getDialogContext(), R.style.dialog2);
        dialog.setContentView(R.layout.view_interest_type_dialog);

        TextView title = dialog.findViewById(R.id.title);
        final TextView noChange = dialog.findViewById(R.id.no_change);
        final TextView change = dialog.findViewById(R.id.change);
        TextView ok = dialog.findViewById(R.id.ok);

        String titleText;
        if(isLoanType()){
            titleText = "剩余借出款变更后计息是否变化？";
        }else{
            titleText = "剩余欠款变更后计息是否变化？";
        }
        title.setText(titleText);

        SimpleDateFormat format = new SimpleDateFormat("MM.dd", Locale.CHINA);

        String noChangeText = "仍按" + moneyFormat.format(loanOwed.getLoanOwedMoney()) + "元计息";

        String startDate;
        // The start label uses the today wording when the selected date is today, and the MM.dd
        // form otherwise.
        if(isDateToday()){
            startDate = "今";
        } else{
            startDate = format.format(selectedDate);
        }
        String changeText = "自"+ startDate + "日起按" +
                moneyFormat.format(loanOwed.getLoanOwedMoney()+additionalMoney) + "元计息";

        noChange.setText(noChangeText);
        change.setText(changeText);

        c_2 resources = d_2.a().e();
        final Drawable selectDrawable = resources.a("skin_bg_corner_stroke_third");
        final Drawable normalDrawable = resources.a("skin_bg_corner_stroke_second");

        noChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChange.setBackgroundDrawable(selectDrawable);
                change.setBackgroundDrawable(normalDrawable);
                loanOwed.setInterestType(1);
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noChange.setBackgroundDrawable(normalDrawable);
                change.setBackgroundDrawable(selectDrawable);
                loanOwed.setInterestType(2);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming without a choice keeps interestType 0 from being saved; it falls back
                // to 1, the same value the no-change option sets.
                if (loanOwed.getInterestType() == 0) {
                    loanOwed.setInterestType(1);
                }
                saveCharge(additionalMoney, memo);
                dialog.dismiss();
            }
        });
        // The dialog cannot be cancelled, so it closes only through ok, which always saves.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Compares day starts. tempCal is cleared before setTime, so a match relies on selectedDate
     * already being at midnight, which onDateSet ensures.
     */
    private boolean isDateToday() {
        Calendar today = Calendar.getInstance();
        AppUtils.clearTime(today);
        Calendar tempCal = Calendar.getInstance();
        AppUtils.clearTime(tempCal);
        tempCal.setTime(selectedDate);
        return today.getTime().equals(tempCal.getTime());
    }

    /**
     * Creates the additional charge for this loan. A positive count from the write shows a success
     * toast, posts LoanOwedEvent(1, loanOwed) so listeners refresh, and closes the screen. A zero
     * count does nothing visible, and an error is logged and shown as a toast.
     */
    private void addLoanOwed(double moneyStr, String memo) {
        addDisposable(DataManager.getInstance().getLoanOwedManager()
                .generateAdditionalLoanOwed(this, loanOwed, fundAccount, selectedDate, moneyStr, memo)
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleInteger((Integer) o);
                    }

                    public void handleInteger(Integer integer) {
                        if (integer > 0) {
                            String msg = isLoanType()?"追加借出成功":"追加欠款成功";
                            showToast(msg);

                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable error) {
                        logger.d("generateAdditionalLoanOwed failed->", error);
                        showToast("追加失败");
                    }
                }));
    }

    /**
     * Updates the loaded userCharge with the form's account, date, amount and memo. Success and
     * error handling match addLoanOwed, except that the event is posted before the toast.
     */
    private void updateLoanOwed(double moneyStr, String memo) {
        addDisposable(DataManager.getInstance().getLoanOwedManager()
                .updateChangeLoanOwed(this, userCharge, fundAccount, selectedDate, moneyStr,0, memo)
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleInteger((Integer) o);
                    }

                    public void handleInteger(Integer integer) {
                        if (integer > 0) {
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            showToast("修改成功");
                            finish();
                        }
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable error) {
                        logger.d("updateChangeLoanOwed failed ->", error);
                        showToast("修改失败");
                    }
                }));
    }

    /**
     * Deletes the loaded userCharge. It is reached only through confirmDelete's confirmation, and
     * on success it posts the same event and closes the screen.
     */
    private void deleteLoanOwedCharge() {
        addDisposable(DataManager.getInstance().getLoanOwedManager()
                .deleteChangeLoanOwed(this, userCharge)
                .a(JZApp.workerSThreadChange())
                .a(new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleInteger((Integer) o);
                    }

                    public void handleInteger(Integer integer) {
                        if (integer > 0) {
                            showToast("删除成功");

                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new g() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable error) {
                        logger.d("deleteChangeLoanOwed failed ->", error);
                        showToast("删除失败");
                    }
                }));
    }

    @Override
    public void onFundAccountSelected(FundAccount account) {
        if (account == null) {
            return;
        }
        Log.e("---","onFundAccountChoose->"+account);
        TextView typeNameView = findViewById(R.id.account_type_name);
        typeNameView.setText(account.getAccountName());

        JZImageView iconView = findViewById(R.id.account_type_icon);
        iconView.setImageState(new JZImageView.ImageStateBuilder()
                .setIcon(account.getIcon())
                .setColor(account.getColor()));
        fundAccount = account;
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        AppUtils.clearTime(calendar);
        Date additionalDate = loanOwed.getLoanOwedDate();
        if (calendar.getTime().before(additionalDate)) {
            String msg = isLoanType()?"追加借出日期不能小于借出日期":"追加还款日期不能小于借入日期";
            showToast(msg);
            return;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        TextView dateView = findViewById(R.id.date);
        dateView.setText(df.format(calendar.getTime()));
        selectedDate = calendar.getTime();
    }


    /**
     * Type 0 counts as a loan and any other type as owed. It chooses the wording of titles, toasts
     * and dialogs.
     */
    private boolean isLoanType() {
        return loanOwed.getType() == 0;
    }

    /**
     * Uses the same fund comparison as loadChargeAccount, but returns false while no charge is
     * loaded.
     */
    private boolean isChargeInSameFund() {
        return userCharge != null ?
                userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())
                : false;
    }

}
