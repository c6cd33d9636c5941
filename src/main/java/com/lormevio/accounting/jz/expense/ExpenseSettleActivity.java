/*
 * Lets the user settle reimbursement charges, or view a settlement that was already recorded. It
 * works in one of three modes, chosen from the launch extras: a single parcelled charge, every
 * charge of a project loaded by id, or a read-only message view that loads a user charge and its
 * project or charge item. In the editable modes, an extra amount counts as income or loss against
 * totalMoney, and the fund and date pickers write their choice into the charge or charges before
 * submitSettle hands them to the expense service. onCreate reads the extras first, then builds the
 * views, and only then loads data, because the loaders use widgets that initViews creates.
 */
package com.lormevio.accounting.jz.expense;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.BaseActivity;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.dialog.AccountSelectDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.dialog.ExtraTypeDialog;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.util.AmountInputFilter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinResources;
import com.skin.core.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExpenseSettleActivity extends BaseActivity implements View.OnClickListener, YearMonthDayPickerDialog.OnDateSelectListener,
        AccountSelectDialog.FundAccountPickedListener {

    /**
     * The three newIntent factories fill separate groups of these keys, and onCreate picks the
     * mode by reading EXTRA_MSG first.
     */
    private static final String EXTRA_EXPENSE_CHARGE = "PARAM_EXPENSE_CHARGE";
    private static final String EXTRA_P_ID = "PARAM_P_ID";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_CID = "PARAM_CID";
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";
    private static final String EXTRA_MSG = "PARAM_MSG";

    /**
     * TYPE_INCOME adds the entered extra amount to the total; any other type subtracts it.
     */
    private static final int TYPE_INCOME = 0;
    private static final int TYPE_LOSS = 1;

    private EditText extraMoneyView;
    private ExtraTypeDialog extraTypeDialog;

    /**
     * Read from the "SP_EXTRA_TYPE" preference only in the editable modes; message mode uses the
     * user charge's bill id for its labels instead.
     */
    private int extraType;
    private YearMonthDayPickerDialog dateDialog;
    /**
     * Sum of the charges' money; the project branch adds onto it with +=, so it must still be 0
     * when that branch runs.
     */
    private double totalMoney = 0;
    private ExpenseCharge expenseCharge;
    private AccountSelectDialog fundPicker;
    private String projectId;
    /**
     * Stays null until the project query returns a non-empty list, so the pickers and the submit
     * code null-check it before use.
     */
    private List<ExpenseCharge> charges;
    private boolean isFromMessage;
    /**
     * Set only in message mode: chargeId selects the user charge, and cid selects the project or
     * the charge item, depending on isProject.
     */
    private String chargeId,cid;
    private boolean isProject;
    private UserCharge userCharge;

    /**
     * Single-charge mode, where the charge itself travels as a Parcelable.
     */
    public static Intent newIntent(Context context, ExpenseCharge expenseCharge) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_EXPENSE_CHARGE, expenseCharge);
        return intent;
    }

    /**
     * Message mode; setting EXTRA_MSG to true makes onCreate ignore the other modes' extras.
     */
    public static Intent newIntent(Context context, String chargeId, String cid, boolean isProject) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_CID, cid);
        intent.putExtra(EXTRA_PROJECT, isProject);
        intent.putExtra(EXTRA_MSG, true);
        return intent;
    }

    /**
     * Project mode, where the charges are loaded later from the project id.
     */
    public static Intent newIntent(Context context, String projectId) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_P_ID, projectId);
        return intent;
    }

    @Override
    public boolean isStatusBarImmersive() {
        // Immersive only when the base class allows it and the API level is above KitKat;
        // initViews uses this to pad the toolbar by the status bar height.
        return super.isStatusBarImmersive() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_settle);
        // Absent extra defaults to false, so both editable factories land in the first branch.
        isFromMessage = getIntent().getBooleanExtra(EXTRA_MSG,false);
        if(!isFromMessage){
            expenseCharge = getIntent().getParcelableExtra(EXTRA_EXPENSE_CHARGE);
            projectId = getIntent().getStringExtra(EXTRA_P_ID);
            extraType = AppUtils.getSpInt(this, "SP_EXTRA_TYPE", TYPE_INCOME);
        }else{
            chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            cid = getIntent().getStringExtra(EXTRA_CID);
            isProject = getIntent().getBooleanExtra(EXTRA_PROJECT,false);
        }

        // initViews must come first. initData can reach updateActualAmount, which reads
        // extraMoneyView, and loadFundAccounts, whose callback uses fundPicker, and both of these
        // are created in initViews.
        initViews();
        initData();
    }

    private void initData() {
        // The mode is checked in order: a parcelled charge, then a non-empty project id, then
        // message mode. Anything else shows an error and closes the screen.
        if (expenseCharge != null ) {
            totalMoney = expenseCharge.getMoney();
            updateAmountViews();
            loadFundAccounts(expenseCharge.getPayFund());
            initSettleDate();
        } else if(!TextUtils.isEmpty(projectId)){
            //根据projectId获取数据
            DataManager dataManager = DataManager.getInstance();
            addDisposable(dataManager.getExpenseChargeService().getProjectCharges(this,projectId)
                            .compose(JZApp.workerSThreadChange())
                            .subscribe(new Consumer<List<ExpenseCharge>>() {
                                @Override
                                public void accept(List<ExpenseCharge> charges) throws Exception {
                                    // A null or empty project list is treated the same as a failed
                                    // query: toast, then finish.
                                    if(charges != null && charges.size() > 0){
                                        ExpenseSettleActivity.this.charges = charges;
                                        // For example, charges of 120.5 and 79.5 give totalMoney
                                        // 200.0.
                                        for (ExpenseCharge charge: ExpenseSettleActivity.this.charges) {
                                            totalMoney += charge.getMoney();
                                        }
                                        updateAmountViews();
                                        // The first charge's pay fund becomes the preselected
                                        // settle account for the whole project.
                                        loadFundAccounts(ExpenseSettleActivity.this.charges.get(0).getPayFund());
                                        initSettleDate();
                                    }else{
                                        showToast("获取项目错误");
                                        finish();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    logger.d("load project charges failed ",throwable);
                                    showToast("获取项目错误");
                                    finish();
                                }
                            }));
        }else if(isFromMessage){
            // Closes only when both ids are null; if either one is set, loading goes ahead.
            if(chargeId == null && cid ==null){
                showToast("数据异常,请重试");
                finish();
            }else {
                loadUserCharge();
            }
        }else{
            showToast("数据异常,请重试");
            finish();
        }
    }

    private void loadUserCharge() {
        final DataManager dataManager = DataManager.getInstance();
        // Chains two queries. The user charge is fetched first; an empty result throws
        // NoDataException, which reaches the error consumer. The second query then loads either
        // the expense project or the charge item for cid, the latter scoped to the user charge's
        // book id.
        addDisposable(dataManager.getChargeRepository().getChargeDetail(this,chargeId)
            .flatMap(new Function<Optional<UserCharge>, SingleSource<?>>() {
                @Override
                public SingleSource<?> apply(Optional<UserCharge> userChargeResult) throws Exception {
                    if(!userChargeResult.isPresent()){
                        throw new NoDataException("get usercharge null");
                    }
                    // Stored as a side effect before the second query, because bindSettleInfo
                    // later reads it on success.
                    userCharge = userChargeResult.get();
                    if(isProject){
                        return dataManager.getExpenseProjectService().getExpenseProject(getContext(),cid);
                    }else{
                        return dataManager.getExpenseChargeService().getChargeItemById(getContext(),cid,userCharge.getBooksId());
                    }
                }
            })
            .compose(JZApp.workerSThreadChange())
            .subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object result) throws Exception {
                    // The second query's value arrives untyped. Anything that is not a present
                    // Optional falls through to the error toast and finish.
                    if(result instanceof Optional) {
                        Optional<?> tResult = (Optional<?>) result;
                        if(tResult.isPresent()){
                            String name = null;
                            Object obj = tResult.get();
                            // If the wrapped object is neither type, name stays null and is bound
                            // as is.
                            if(obj instanceof ExpenseProject) {
                                name = ((ExpenseProject) obj).getpName();
                            }else if(obj instanceof EChargeItemData){
                                name = ((EChargeItemData) obj).name;
                            }
                            bindSettleInfo(name);
                            return;
                        }
                    }
                    showToast("数据异常,请重试");
                    finish();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    logger.d("load extra msg failed ",throwable);
                    showToast("数据异常,请重试");
                    finish();
                }
            }));
    }

    private void bindSettleInfo(String name) {
        // The labels depend on the bill id: the literal "25" gives the income wording, and any
        // other id gives the loss wording. extraType plays no part here.
        boolean isBX = "25".equals(userCharge.getBillId());
        SkinResources skinResources = SkinManager.getInstance().getResourceManager();
        int primaryTextColor = skinResources.getColor("skin_color_text_primary");
        int thirdTextColor = skinResources.getColor("skin_color_text_second");
        final JZImageView imageView = (JZImageView) findViewById(R.id.first_icon);
        TextView tv_name = (TextView) findViewById(R.id.first_name);
        TextView tv_money =  (TextView) findViewById(R.id.tv_money);
        // Message mode reuses the tv_money row to show the project or type name, not an amount.
        imageView.setImageState(new JZImageView.ImageStateBuilder().setImageName("ic_baoxiao").setColor(thirdTextColor));
        tv_name.setText(isProject?"报销项目":"报销类型");
        tv_money.setText(name);
        TextView tv_extraType = (TextView) findViewById(R.id.tv_extra_type);
        tv_extraType.setTextColor(primaryTextColor);
        TextView tv_extra_name = (TextView) findViewById(R.id.tv_extra_name);
        TextView tv_extra_money = (TextView) findViewById(R.id.tv_extra_money);
        tv_extraType.setText(isBX?"补贴收入":"坏账损失");
        tv_extra_name.setText(isBX?"补贴金额":"坏账金额");
        // Shows the user charge's own money as a read-only adjustment amount in the TextView that
        // initViews made visible.
        tv_extra_money.setText(AppUtils.formatMoney(userCharge.getMoney()));
        final JZImageView iv_fund = (JZImageView) findViewById(R.id.iv_fund);
        TextView tv_fund = (TextView) findViewById(R.id.tv_fund);
        tv_fund.setTextColor(primaryTextColor);
        // The fund account is dereferenced directly, so the loaded user charge must carry one.
        FundAccount fundAccount = userCharge.getFundAccount();
        iv_fund.setImageState(new JZImageView.ImageStateBuilder()
                .setImageName(fundAccount.getIcon())
                .setColorString(fundAccount.getColor()));
        tv_fund.setText(fundAccount.getAccountName());
        TextView date = (TextView) findViewById(R.id.tv_settle_date);
        date.setTextColor(primaryTextColor);
        date.setText(AppUtils.formatDate(userCharge.getDate()));
    }

    /**
     * Refreshes the total and the type-dependent labels, then recomputes the derived actual
     * amount, so it must be called after any change to totalMoney or extraType.
     */
    private void updateAmountViews() {
        final TextView tv_money = (TextView) findViewById(R.id.tv_money);
        TextView tv_extraType = (TextView) findViewById(R.id.tv_extra_type);
        TextView tv_extra_name = (TextView) findViewById(R.id.tv_extra_name);
        tv_money.setText(AppUtils.formatMoney(totalMoney));
        tv_extraType.setText(extraType == TYPE_INCOME ? "补贴收入" : "坏账损失");
        tv_extra_name.setText(extraType == TYPE_INCOME ? "补贴金额" : "坏账金额");
        updateActualAmount();
    }

    /**
     * Only reached in the editable modes, since extraMoneyView is created only there. Example:
     * with a total of 200 and input "15.", the trailing dot is dropped and the result is 215 for
     * income or 185 for loss. Empty input leaves the total unchanged.
     */
    private void updateActualAmount() {
        final TextView tv_extra_desc = (TextView) findViewById(R.id.tv_extra_desc);
        String endValue = extraMoneyView.getText().toString();
        double endAmount = totalMoney;
        if (!TextUtils.isEmpty(endValue)) {
            if (endValue.endsWith(".")) {
                endValue = endValue.substring(0, endValue.length() - 1);
            }
            if (extraType == TYPE_INCOME) {
                endAmount += Double.valueOf(endValue);
            } else {
                endAmount -= Double.valueOf(endValue);
            }
        }

        String desc = "实际到账为"+AppUtils.formatMoney(endAmount)+"元";
        final SpannableString spannableString = new SpannableString(desc);
        // The span runs from index 5, past the five-character prefix, to length - 1, so only the
        // formatted amount is colored and the final unit character is not.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)),5,desc.length() -1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tv_extra_desc.setText(spannableString);
    }

    /**
     * Loads the current user's fund accounts off the main thread, then gives them to the picker
     * with payFund marked as the selected one.
     */
    private void loadFundAccounts(final FundAccount payFund) {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccountList) {
                        fundPicker.setAccounts(fundAccountList, payFund);
                        fundPicker.setSelectedAccount(payFund);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        new Logger().d("loadFundAccount failed ->",throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(isFromMessage){
            toolbar.setTitle("报销损益");
        }
        if (isStatusBarImmersive()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        if (!isFromMessage) {
            findViewById(R.id.ll_extra_type).setOnClickListener(this);
            findViewById(R.id.ll_settle_fund).setOnClickListener(this);
            findViewById(R.id.ll_settle_date).setOnClickListener(this);
            findViewById(R.id.btn_next).setOnClickListener(this);
            extraMoneyView = (EditText) findViewById(R.id.et_extra_money);
            AmountInputFilter amountInputFilter = new AmountInputFilter();
            InputFilter[] filters = {amountInputFilter};
            extraMoneyView.setFilters(filters);
            // Every edit recomputes the actual-amount line; the other two callbacks are left
            // empty.
            extraMoneyView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateActualAmount();
                }
            });
            // Created only in the editable modes; the fund row's click listener is also set only
            // here, so fundPicker.show() never runs in message mode.
            fundPicker = new AccountSelectDialog(this, this);
        }else{
            // The read-only layout hides the row icons, the submit button and the live
            // description, and swaps the editable amount field for a plain TextView.
            findViewById(R.id.icon1).setVisibility(View.GONE);
            findViewById(R.id.icon2).setVisibility(View.GONE);
            findViewById(R.id.icon3).setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);
            findViewById(R.id.tv_extra_desc).setVisibility(View.GONE);
            findViewById(R.id.et_extra_money).setVisibility(View.GONE);
            findViewById(R.id.tv_extra_money).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults the settle date to today with the time cleared. The month is shown unpadded and the
     * day zero-padded, so a zero-based month index 2 with day 5 renders as "-3-05".
     */
    private void initSettleDate() {
        Calendar calendar = Calendar.getInstance();
        AppUtils.clearTime(calendar);
        TextView settleDate = (TextView) findViewById(R.id.tv_settle_date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        settleDate.setText(calendar.get(Calendar.YEAR)
                + "-" + (calendar.get(Calendar.MONTH) + 1)
                + (day < 10 ? "-0" + day : "-" + day));
        if(expenseCharge != null) {
            expenseCharge.setSettleDate(calendar.getTime());
        }else{
            // In the non-single-charge case this relies on charges being loaded; it is called only
            // from the single-charge branch and the successful project callback.
            for (ExpenseCharge charge: charges) {
                charge.setSettleDate(calendar.getTime());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_extra_type:
                // The dialog is built lazily once, and the current type is pushed into it only at
                // creation.
                if (extraTypeDialog == null) {
                    extraTypeDialog = new ExtraTypeDialog(this, new ExtraTypeDialog.OnExtraTypeSelectedListener() {
                        @Override
                        public void onExtraTypeSelected(int type) {
                            // The chosen type refreshes the labels and the derived amount right
                            // away.
                            extraType = type;
                            extraTypeDialog.dismiss();
                            updateAmountViews();
                        }
                    });
                    extraTypeDialog.setSelectedType(extraType);
                }
                extraTypeDialog.show();
                break;
            case R.id.ll_settle_fund:
                fundPicker.show();
                break;
            case R.id.ll_settle_date:
                showDatePicker();
                break;
            case R.id.btn_next:
                submitSettle();
                break;
        }
    }

    /**
     * Turns the input into a signed extraAmount and rejects any result below zero. For example, a
     * total of 200 with a loss of 250 gives -50 and is blocked, while income always passes.
     */
    private void submitSettle() {
        DataManager dataManager = DataManager.getInstance();
        String endValue = extraMoneyView.getText().toString();
        double extraAmount = 0;
        Single settleSingle = null;
        if (!TextUtils.isEmpty(endValue)) {
            extraAmount = extraType == TYPE_INCOME ? Double.valueOf(endValue) : -Double.valueOf(endValue);
        }
        if ((totalMoney + extraAmount) < 0) {
            showToast("损失金额不可大于报销金额哦");
            return;
        }
        // A single charge is settled on its own; a project's list is settled in one call with the
        // same extra amount.
        if(expenseCharge != null) {
            settleSingle = dataManager.getExpenseChargeService().settleChargeWithAmount(this, expenseCharge, extraAmount);
        }else if(charges != null){
            settleSingle = dataManager.getExpenseChargeService().settleProjectCharges(this,charges,extraAmount);
        }
        // charges may still be loading
        if (settleSingle != null) {
            addDisposable(settleSingle.compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // Only a positive count counts as success. A zero result gives no
                            // toast and leaves the screen open.
                            if (integer > 0) {
                                showToast("结清完成");
                                // Posts a refresh event and schedules a delayed sync before
                                // closing, so other screens can react to the settlement.
                                JZApp.getEBus().post(new RefreshEvent(4));
                                JZApp.doDelaySync();
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("settle expense failed", throwable);
                            showToast("保存出错了!");
                        }
                    }));
        }
    }


    /**
     * The dialog is reused once built, but its title and its close and clear button visibility are
     * set again on each show.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new YearMonthDayPickerDialog(this, this);
        }
        dateDialog.setTitle("支出日期");
        dateDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
        dateDialog.findViewById(R.id.clear).setVisibility(View.GONE);
        dateDialog.show();
    }

    /**
     * A null pick falls back to selecting the first account, if there is one. A real pick is
     * written into the single charge or every project charge, and the fund row is redrawn.
     */
    @Override
    public void onFundSelected(FundAccount fundAccount) {
        if (fundAccount == null) {
            if (fundPicker.getAccountCount() > 0) {
                fundPicker.selectAccount(0);
            }
        } else {
            if(expenseCharge != null) {
                expenseCharge.setSettleFund(fundAccount);
            }else if(charges != null) {
                for (ExpenseCharge charge: charges) {
                    charge.setSettleFund(fundAccount);
                }
            }
            JZImageView imageView = (JZImageView) findViewById(R.id.iv_fund);
            TextView tv = (TextView) findViewById(R.id.tv_fund);
                imageView.setImageState(new JZImageView.ImageStateBuilder()
                        .setImageName(fundAccount.getIcon())
                        .setColorString(fundAccount.getColor()));
                tv.setText(fundAccount.getAccountName());
        }
    }

    /**
     * The month arrives zero-based, as Calendar.set expects, which is why it is shown as month +
     * 1. Both checks compare whole days after clearing the time of day.
     */
    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        AppUtils.clearTime(calendar);
        Calendar now = Calendar.getInstance();
        AppUtils.clearTime(now);
        // A settle date later than today is refused and nothing is stored.
        if (calendar.getTime().after(now.getTime())) {
            showToast("不支持未来日期报销");
            return;
        }

        // In project mode the first charge's pay date stands for the whole list.
        Date payDate = charges != null?charges.get(0).getPayDate():expenseCharge.getPayDate();
        Calendar payDateCal = Calendar.getInstance();
        payDateCal.setTime(payDate);
        AppUtils.clearTime(payDateCal);
        // before() is strict, so settling on the pay date itself is allowed. For example, a pay
        // date on day 10 rejects day 9 and accepts day 10.
        if (calendar.getTime().before(payDateCal.getTime())) {
            showToast("结算日不能小于报销日");
            return;
        }
        TextView settleDate = (TextView) findViewById(R.id.tv_settle_date);
            settleDate.setText(year + "-" + (month + 1)
                    + (dayOfMonth < 10 ? "-0" + dayOfMonth : "-" + dayOfMonth));
            // The chosen date is written into the same charge or charges that submitSettle later
            // sends.
            if(expenseCharge != null) {
                expenseCharge.setSettleDate(calendar.getTime());
            }else if(charges != null){
                for (ExpenseCharge charge: charges) {
                    charge.setSettleDate(calendar.getTime());
                }
            }

    }
}
