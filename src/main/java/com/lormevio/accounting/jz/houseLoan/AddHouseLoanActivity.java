/*
 * Runs the screen that creates a house-loan fund account or edits one, and for a new loan builds
 * the month-by-month repayment schedule before saving. onCreate chooses the mode. With no account
 * extra, a new FundAccount and HouseLoan are built from the parent account. With an account extra,
 * the stored loan and balance are loaded asynchronously and most loan terms are locked. Dialogs
 * and pickers write into shared fields (loanType, repaymentType, loanYears, repaymentDay,
 * startDate, houseLoan). saveHouseLoan reads those fields and the text inputs, fills houseLoan,
 * calls buildRepayments when creating, and hands the result to the DataManager house-loan service.
 */
package com.lormevio.accounting.jz.houseLoan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.DayPickerDialog;
import com.lormevio.accounting.dialog.LoanTypeDialog;
import com.lormevio.accounting.dialog.LoanYearDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.dialog.RepayTypeDialog;
import com.lormevio.accounting.dialog.StartDateDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.AmountInputFilter;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.StringUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fundAccount.FundAccountColorActivity;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.ui.DecimalInputWatcher;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import static java.lang.Math.pow;

/**
 * Acts as its own click listener for every id passed to setOnClickListeners in initViews. Loan and
 * account state lives in fields set during onCreate and changed by dialog callbacks. Most
 * background work is RxJava Singles moved off the main thread by JZApp.workerSThreadChange() and
 * registered through addDisposable.
 */
public class AddHouseLoanActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 编辑房贷时使用，参数值为FundAccount
     */
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    /**
     * 添加账户时使用，参数值为FundAccount
     */
    private static final String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    /**
     * 名称/备注最大长度
     */
    private static final int MAX_NAME_LENGTH = 13;
    /**
     * 选择账户颜色时使用
     */
    private static final int REQUEST_CODE_FUND_COLOR = 291;
    /**
     * Request code for the remind editor started in showRemindDialog; onActivityResult reads the
     * returned Remind from the "PARAM_REMIND" extra when the result is RESULT_OK.
     */
    static final int REQUEST_CODE_REMIND = 293;
    private ImageView ivHouseColor;
    private ClearEditText etHouseAssessment;
    private ClearEditText etAccountMemo;
    private ClearEditText etHouseName;
    private ClearEditText etLoanBalance;
    private TextView tvLoanType;
    private RelativeLayout businessContainer;
    private ClearEditText etBusinessRate;
    private ClearEditText etBusinessLimit;
    private RelativeLayout fundContainer;
    private ClearEditText etFundRate;
    private ClearEditText etFundLimit;
    private ClearEditText etFirstRepaymentMoney;
    private TextView tvLoanDeadline;
    private TextView tvStartTime;
    private TextView tvRepayType;
    private TextView tvRepayTime;
    private Switch remindSwitch;
    private TextView tvRemindDate;

    private TextView tvLoanTypeName;
    private TextView tvBusinessLimitName;
    private TextView tvBusinessUnit;
    private TextView tvBusinessRate;
    private TextView tvFundLimitName;
    private TextView tvFundUnit;
    private TextView tvFundRate;
    private TextView tvLoanTimeName;
    private TextView tvStartTimeName;
    private TextView tvRepaymentTypeName;
    private TextView tvRepaymentDayName;
    private TextView tvFirstRepaymentName;

    /**
     * The account being created or edited. In edit mode it comes from the intent, in add mode from
     * initNewFundAccount, and it is replaced whenever the color picker returns RESULT_OK.
     */
    private FundAccount fundAccount;
    /**
     * True only when the intent carried an existing account. It decides which fields are
     * focusable, which dialogs open, and whether a repayment schedule is built on save.
     */
    private boolean isEditMode;
    /**
     * First repayment date for a new loan. initDefaultStartDate sets it to the 1st of the current
     * month, and the start-date and repay-day pickers change its month or day; buildRepayments
     * reads only its year and month.
     */
    private Date startDate;
    private StartDateDialog startDateDialog;
    private RepayTypeDialog repayTypeDialog;
    private DayPickerDialog repayDayDialog;
    private LoanYearDialog loanYearDialog;
    private LoanTypeDialog loanTypeDialog;
    /**
     * Loan type code used across the class: 1 is a commercial loan, 2 is a provident-fund loan, 3
     * is a combination of both.
     */
    private int loanType = 1;//默认
    /**
     * Repayment type code: 1 is equal principal (等额本金), 2 is equal installment (等额本息), which is
     * the default.
     */
    private int repaymentType = 2;//默认
    /**
     * Loan term in years. The total number of periods is loanYears * 12, e.g. 20 years gives 240
     * periods.
     */
    private int loanYears = 20;//默认
    /**
     * Day of the month for each repayment, written into every schedule date. The repay-day picker
     * offers a count of 28 days.
     */
    private int repaymentDay = 1;//默认
    private HouseLoan houseLoan;
    /**
     * Number of fund accounts the user has, loaded only in edit mode by loadFundAccountCount;
     * deleteFundAccount refuses to delete when it is exactly 1.
     */
    private int fundAccountCount;
    private boolean hasCharge;
    /**
     * Two color strings, start and end of the card gradient, taken from one comma-separated entry
     * of a string-array resource by pickRandomCardColors.
     */
    private String[] cardColors = new String[2];
    private Dialog tipDialog;
    /**
     * Both amounts are set in saveHouseLoan from the limit inputs before buildRepayments runs,
     * because the schedule builders read these fields rather than the inputs.
     */
    private double commercialLoanAmount;//商业贷款的金额，计算还款计划使用
    private double providentLoanAmount;//公积金贷款的金额，计算还款计划使用


    /**
     * Both extras may be null in the Intent, but onCreate finishes at once unless at least one is
     * present: pass account to edit an existing loan, or parent with a null account to create a
     * new one under that parent.
     */
    public static Intent createIntent(Context context, @Nullable FundAccount account,
                                      @Nullable FundAccount parent) {
        Intent data = new Intent(context, AddHouseLoanActivity.class);
        data.putExtra(EXTRA_FUND_ACCOUNT, account);
        data.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parent);
        return data;
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // The immersive status bar is used only when the base class allows it and the device runs
        // an API level above KITKAT (19).
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_loan);
        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        // Neither an account to edit nor a parent to create under means there is nothing to show,
        // so the activity closes before any view is set up.
        if (fundAccount == null && parent == null) {
            logger.d("add fundAccount with empty parent fundAccount!");
            finish();
            return;
        }
        isEditMode = fundAccount != null;
        applyToolbarStyle();
        // Colors are picked before initViews and before initNewFundAccount, because the new
        // account's start and end colors are copied from cardColors.
        pickRandomCardColors();
        initViews();
        // New mode must create the FundAccount before the HouseLoan, since createHouseLoan passes
        // fundAccount to the HouseLoan constructor. Edit mode loads the loan and the account count
        // in parallel, so houseLoan stays null until loadHouseLoan's callback runs.
        if (!isEditMode) {
            initNewFundAccount(parent);
            createHouseLoan();
            initDefaultStartDate();
        } else {
            loadHouseLoan();
            loadFundAccountCount();
        }
    }

    /**
     * 根据当前状态栏设置情况调整toolbar的样式
     */
    private void applyToolbarStyle() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {//如果启用了沉浸式状态栏，则调整Toolbar的上补丁
            // With an immersive status bar the toolbar draws under the status bar, so its top
            // padding is set to the status bar height to keep its contents visible.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        // One AmountInputFilter array is shared by the amount inputs: business limit, fund limit,
        // first repayment and house valuation. The balance field instead uses a
        // DecimalInputWatcher.
        InputFilter[] filter = new InputFilter[]{new AmountInputFilter()};
        setTitle(!isEditMode ? "添加房贷" : "编辑房贷");
        findViewById(R.id.account_delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        etHouseName = (ClearEditText) findViewById(R.id.account_name);
        etHouseName.requestFocus();
        etLoanBalance = (ClearEditText) findViewById(R.id.account_balance);
        etLoanBalance.addTextChangedListener(new DecimalInputWatcher(etLoanBalance));
        tvLoanType = (TextView) findViewById(R.id.tv_loan_type);
        businessContainer = (RelativeLayout) findViewById(R.id.business_container);
        etBusinessRate = (ClearEditText) findViewById(R.id.et_business_rate);
        // In edit mode the loan-term inputs cannot take focus. Tapping their containers in onClick
        // shows showNonEditableTip instead, because those values already shaped the saved
        // repayment schedule.
        etBusinessRate.setFocusable(!isEditMode);
        etBusinessLimit = (ClearEditText) findViewById(R.id.et_business_limit);
        etBusinessLimit.setFilters(filter);
        etBusinessLimit.setFocusable(!isEditMode);
        fundContainer = (RelativeLayout) findViewById(R.id.fund_container);
        etFundRate = (ClearEditText) findViewById(R.id.et_fund_rate);
        etFundRate.setFocusable(!isEditMode);
        etFundRate.setFocusable(!isEditMode);
        etFundLimit = (ClearEditText) findViewById(R.id.et_fund_limit);
        etFundLimit.setFilters(filter);
        etFundLimit.setFocusable(!isEditMode);
        etFirstRepaymentMoney = (ClearEditText) findViewById(R.id.et_first_repayment_money);
        etFirstRepaymentMoney.setFilters(filter);
        etFirstRepaymentMoney.setFocusable(!isEditMode);
        tvLoanDeadline = (TextView) findViewById(R.id.tv_loan_deadline);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvRepayType = (TextView) findViewById(R.id.tv_repay_type);
        tvRepayTime = (TextView) findViewById(R.id.tv_repay_time);
        tvRemindDate = (TextView) findViewById(R.id.account_remind_date);
        etHouseAssessment = (ClearEditText) findViewById(R.id.et_house_assessment);
        etHouseAssessment.setFilters(filter);
        ivHouseColor = (ImageView) findViewById(R.id.house_color);
        etAccountMemo = (ClearEditText) findViewById(R.id.account_memo);
        remindSwitch = (Switch) findViewById(R.id.account_remind_switch);
        // Switching on with no remind attached opens the remind editor rather than just flipping a
        // flag; with a remind present, the switch only sets its state to 1 (on) or 0 (off). Code
        // that calls setChecked must attach the remind first so this listener does not reopen the
        // editor.
        remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Remind remind = houseLoan.getRemind();
                if (isChecked) {
                    if (remind == null) {
                        showRemindDialog();
                    } else {
                        remind.setState(1);
                    }
                } else if (remind != null) {
                    remind.setState(0);
                }
            }
        });

        tvLoanTypeName = (TextView) findViewById(R.id.tv_loanType_name);
        tvBusinessLimitName = (TextView) findViewById(R.id.tv_businessLimit_name);
        tvBusinessUnit = (TextView) findViewById(R.id.tv_business_unit);
        tvBusinessRate = (TextView) findViewById(R.id.tv_business_rate);
        tvFundLimitName = (TextView) findViewById(R.id.tv_fundLimit_name);
        tvFundUnit = (TextView) findViewById(R.id.tv_fund_unit);
        tvFundRate = (TextView) findViewById(R.id.tv_fund_rate);
        tvLoanTimeName = (TextView) findViewById(R.id.tv_loanTime_name);
        tvStartTimeName = (TextView) findViewById(R.id.tv_startTime_name);
        tvRepaymentTypeName = (TextView) findViewById(R.id.tv_repaymentType_name);
        tvRepaymentDayName = (TextView) findViewById(R.id.tv_repaymentDay_name);
        tvFirstRepaymentName = (TextView) findViewById(R.id.tv_first_repayment_name);

        // The same 13-character limit is applied to both the name and the memo field.
        addMaxLengthWatcher(MAX_NAME_LENGTH, etHouseName, etAccountMemo);
        setOnClickListeners(new int[]{R.id.tv_loan_type, R.id.tv_loan_deadline, R.id.tv_start_time, R.id.tv_repay_type, R.id.tv_repay_time, R.id.account_color_container, R.id.account_add, R.id.account_delete, R.id.account_remind_container, R.id.business_container, R.id.fund_container, R.id.ll_first_repayment});
    }


    /**
     * 随机选取一组卡片颜色
     */
    private void pickRandomCardColors() {
        String[] books_funds_card_color = getResources().getStringArray(R.array.books_funds_card_color);
        // nextInt(length) picks a uniform index from 0 to length-1. Each array entry is expected
        // to hold two comma-separated colors, e.g. an entry "A,B" gives cardColors {"A","B"}.
        cardColors = books_funds_card_color[new Random().nextInt(books_funds_card_color.length)].split(",");
    }

    /**
     * 打开房贷卡的提醒设置
     */
    private void showRemindDialog() {
        // When the loan has no remind yet, a fresh one from createRemind is passed and the editor
        // title reads 添加房贷提醒; otherwise the existing remind is edited under 编辑房贷提醒. The result
        // comes back through onActivityResult with REQUEST_CODE_REMIND.
        boolean isNew = false;
        Remind remind = houseLoan.getRemind();
        if (remind == null) {
            remind = createRemind();
            isNew = true;
        }
        // The current repaymentDay and this activity's class name are passed along with the remind
        // and title.
        Intent intent = AddRemindActivity.getStartIntent(this, remind, false, isNew ? String.format("添加%s提醒", "房贷") : String.format("编辑%s提醒", "房贷"), repaymentDay, AddHouseLoanActivity.class.getName());
        startActivityForResult(intent, REQUEST_CODE_REMIND);
    }

    private Remind createRemind() {
        Remind remind = new Remind(UUID.randomUUID().toString());
        // Cycle 4 is the value applyRemind renders as "每月" plus the day of the start date, so the
        // remind repeats monthly on that day.
        remind.setType(2);
        remind.setCycle(4);//每月的各自日
        int repayDay;
        // A new loan uses the repayment day picked so far, which is day 1 by default.
        if (!isEditMode) {
            repayDay = repaymentDay;
        } else {
            repayDay = houseLoan.getRepaymentdate();
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Picks the next repayment day from today. Example with repayDay 15: on the 20th the day
        // is set to 15 and the month moves forward one, giving the 15th of next month. On the 10th
        // the day stays in this month, so the 15th of this month. The min() in the else branch
        // keeps the day within the current month's length.
        if (day > repayDay) {
            calendar.set(Calendar.DAY_OF_MONTH, repayDay);
            calendar.add(Calendar.MONTH, 1);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), repayDay));
        }
        // The start time is fixed at 12:00:00, so the remind text shown by applyRemind ends in "
        // 12:00".
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        remind.setStartDate(calendar.getTime());
        String name = etHouseName.getText().toString();
        // The remind name is built from the house name, adding 房贷卡 only when it is not already
        // present and then 还款. For a name "A" the result is "A房贷卡还款"; for "A房贷卡" it is "A房贷卡还款".
        if (!name.contains("房贷卡")) {
            name += "房贷卡";
        }
        name += "还款";
        remind.setName(name);
        remind.setUseEnd(1);
        return remind;
    }

    private void addMaxLengthWatcher(final int maxLength, final TextView... views) {
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Text past maxLength is cut off and a toast is shown. The delete fires this
                // watcher again, but the length is then equal to maxLength, so it stops after one
                // pass.
                if (s.length() > maxLength) {
                    showToast("名称/备注字数不可超过" + maxLength + "个字哦");
                    s.delete(maxLength, s.length());
                }
            }
        };
        for (TextView v : views) {
            v.addTextChangedListener(watcher);
        }
    }

    /**
     * 初始化一个新建的房贷账户。
     *
     * @param parent 房贷账户的类型
     */
    private void initNewFundAccount(FundAccount parent) {
        // A new account gets a random UUID id, inherits icon and color icon from the parent, and
        // takes the random card colors: the first color is used for both color and start color,
        // the second for the end color.
        fundAccount = new FundAccount(UUID.randomUUID().toString());
        fundAccount.setParent(parent);
        fundAccount.setIcon(parent.getIcon());
        fundAccount.setColorIcon(parent.getColorIcon());
        fundAccount.setStartColor(cardColors[0]);
        fundAccount.setColor(cardColors[0]);
        fundAccount.setEndColor(cardColors[1]);
        fundAccount.setUserId(JZApp.getCurrentUserId());
    }

    private void createHouseLoan() {
        if (houseLoan == null) {
            // The guard keeps an existing houseLoan from being replaced. Term and repayment type
            // start from the field defaults (20 years, type 2); saveHouseLoan overwrites them with
            // the picked values.
            houseLoan = new HouseLoan(fundAccount);
            houseLoan.setUserid(JZApp.getCurrentUserId());
            houseLoan.setLoanyear(loanYears);
            houseLoan.setRepaymenttype(repaymentType);
        }

    }

    /**
     * 默认开始年月是当月1号
     */
    private void initDefaultStartDate() {
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        // The time is cleared before the day is set to 1, so startDate is midnight on the 1st of
        // the current month.
        calendar.set(Calendar.DATE, 1);
        startDate = calendar.getTime();
        // Calendar.MONTH is zero-based, hence the +1, and months below 10 get a leading zero. For
        // example March 2024 (MONTH 2) shows "2024-03".
        String pastehour = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1 < 10 ? "0" + (calendar.get(Calendar.MONTH) + 1) : (calendar.get(Calendar.MONTH) + 1));
        tvStartTime.setText(pastehour);
        drawCardColor(Color.parseColor(cardColors[0]), Color.parseColor(cardColors[1]));
    }

    private void loadHouseLoan() {
        showProgress();
        final String fundId = fundAccount.getFundId();
        final DataManager dataManager = DataManager.getInstance();
        // First the loan is fetched by fund id and stored in the houseLoan field inside flatMap.
        // Then the account balance is fetched, and only that balance reaches the subscriber. A
        // missing loan (empty Optional) leaves houseLoan null, and the views are then not filled.
        addDisposable(dataManager.getHouseLoanService().getHouseLoanByFundId(this, fundId).flatMap(new Function<Optional<HouseLoan>, SingleSource<Double>>() {
            @Override
            public SingleSource<Double> apply(Optional<HouseLoan> houseLoanOptional) throws Exception {
                houseLoan = houseLoanOptional.orNull();
                return dataManager.getFundAccountService().getFundBalance(asContext(), JZApp.getCurrentUserId(), fundId);
            }
        }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Double>() {
            @Override
            public void accept(Double amount) throws Exception {
                // The progress indicator is dismissed on both the success and the error path, so
                // it never stays up after the load ends.
                dismissProgress();
                if (houseLoan != null) {
                    fillHouseLoanViews(houseLoan, amount);
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                dismissProgress();
                showToast("读取数据失败");
                logger.d("load data failed->", throwable);
            }
        }));
    }

    @SuppressLint("DefaultLocale")
    private void fillHouseLoanViews(HouseLoan houseLoan, double amount) {
        etHouseName.setText(houseLoan.getHousename());
        // The balance box shows the balance read from the fund account service, not the loan's
        // stored loan balance.
        etLoanBalance.setText(AppUtils.formatMoney(amount));
        //填充首月还款金额
        etFirstRepaymentMoney.setText(AppUtils.formatMoney(houseLoan.getFirstRepaymentMoney()));

        // Shows only the sections that match the stored loan type (1, 2 or 3) and fills their
        // limit and rate. Any other value leaves both sections as laid out and the type text
        // empty.
        switch (houseLoan.getLoanType()) {
            case 1://商业贷款
                tvLoanType.setText("商业贷款");
                businessContainer.setVisibility(View.VISIBLE);
                fundContainer.setVisibility(View.GONE);
                etBusinessLimit.setText(String.valueOf(AppUtils.formatMoney(houseLoan.getCommercialmoney())));
                etBusinessRate.setText(String.valueOf(houseLoan.getCommercialinterst()));
                break;
            case 2://公积金贷款
                tvLoanType.setText("公积金贷款");
                businessContainer.setVisibility(View.GONE);
                fundContainer.setVisibility(View.VISIBLE);
                etFundLimit.setText(String.valueOf(AppUtils.formatMoney(houseLoan.getProvidentmoney())));
                etFundRate.setText(String.valueOf(houseLoan.getProvidentinterest()));
                break;
            case 3://组合贷款
                tvLoanType.setText("组合贷款");
                businessContainer.setVisibility(View.VISIBLE);
                fundContainer.setVisibility(View.VISIBLE);
                etBusinessLimit.setText(String.valueOf(AppUtils.formatMoney(houseLoan.getCommercialmoney())));
                etBusinessRate.setText(String.valueOf(houseLoan.getCommercialinterst()));
                etFundLimit.setText(String.valueOf(AppUtils.formatMoney(houseLoan.getProvidentmoney())));
                etFundRate.setText(String.valueOf(houseLoan.getProvidentinterest()));
                break;
        }
        //不可编辑的内容字体为灰色
        tvLoanType.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        etBusinessLimit.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        etBusinessRate.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        etFundLimit.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        etFundRate.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        tvLoanDeadline.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        tvStartTime.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        tvRepayType.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        tvRepayTime.setTextColor(ContextCompat.getColor(this, R.color.text_second));

        tvLoanTypeName.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        tvBusinessLimitName.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvBusinessUnit.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvBusinessRate.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvFundLimitName.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvFundUnit.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvFundRate.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvLoanTimeName.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvStartTimeName.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvRepaymentTypeName.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        tvRepaymentDayName.setTextColor(ContextCompat.getColor(this,R.color.text_second));
        etFirstRepaymentMoney.setTextColor(ContextCompat.getColor(this, R.color.text_second));
        tvFirstRepaymentName.setTextColor(ContextCompat.getColor(this, R.color.text_second));

        // Example: a 20-year loan with 240 periods shows "20年/240期".
        tvLoanDeadline.setText(String.format("%d年/%d期", houseLoan.getLoanyear(), houseLoan.getLoannumber()));
        tvStartTime.setText(DateUtils.getYearMonthFormat().format(houseLoan.getInterestdate()));
        tvRepayType.setText(houseLoan.getRepaymenttype() == 1 ? "等额本金" : "等额本息");
        tvRepayTime.setText(String.format("%d日", houseLoan.getRepaymentdate()));


        refreshRemindSwitch();
        // A valuation of 0 is treated as never entered, so the field keeps its hint.
        if (houseLoan.getHousevaluation() != 0) {
            etHouseAssessment.setText(String.valueOf(AppUtils.formatMoney(houseLoan.getHousevaluation())));
        }
        drawCardColor(AppUtils.parseColor(houseLoan.getFundAccount().getStartColor()),
                AppUtils.parseColor(houseLoan.getFundAccount().getEndColor()));
        if (StringUtils.isNotEmpty(houseLoan.getFundAccount().getAccountMemo())) {
            etAccountMemo.setText(houseLoan.getFundAccount().getAccountMemo());
        }
    }

    private void refreshRemindSwitch() {
        // A remind whose operation type is 2 is detached from the loan first, so the switch shows
        // off for it as it would with no remind.
        if (houseLoan.getRemind() != null && houseLoan.getRemind().getOperationType() == 2) {
            houseLoan.setRemind(null);
        }
        Remind remind = houseLoan.getRemind();
        if (remind == null) {
            remindSwitch.setChecked(false);
        } else {
            remindSwitch.setChecked(remind.getState() == 1);
        }
    }

    private void loadFundAccountCount() {
        User user = JZApp.getCurrentUser();
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(this, user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> allAccounts) {
                        // Only the size is kept; deleteFundAccount later uses it as a guard
                        // against deleting the user's last account.
                        fundAccountCount = allAccounts.size();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("加载账户失败");
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));

    }

    private void checkAccountCharge() {
        addDisposable(DataManager.getInstance().getFundAccountService().checkAccountData(this, JZApp.getCurrentUser().getUserId(), fundAccount.getFundId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasCharge) {
                        // The result is stored in hasCharge as soon as the check completes; on
                        // error the field keeps its previous value and a toast is shown.
                        AddHouseLoanActivity.this.hasCharge = hasCharge;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("读取数据失败");
                        logger.d("checkAccountCharge->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // In new mode the loan-term views open their pickers. In edit mode they and the amount
        // containers show the non-editable tip. Save, delete, remind and card color work in both
        // modes.
        switch (v.getId()) {
            case R.id.account_add:
                saveHouseLoan();//保存
                break;
            case R.id.account_delete:
                confirmDeleteFundAccount();
                break;
            case R.id.account_remind_container:
                showRemindDialog();
                break;
            case R.id.tv_loan_type://贷款类型
                if (!isEditMode) {
                    showLoanTypeDialog();
                } else {
                    showNonEditableTip();
                }
                break;
            case R.id.tv_loan_deadline://贷款年限
                if (!isEditMode) {
                    showLoanYearDialog();
                } else {
                    showNonEditableTip();
                }
                break;
            case R.id.tv_start_time://开始时间
                if (!isEditMode) {
                    showStartDateDialog();
                } else {
                    showNonEditableTip();
                }
                break;
            case R.id.tv_repay_type://还款方式
                if (!isEditMode) {
                    showRepayTypeDialog();
                } else {
                    showNonEditableTip();
                }
                break;
            case R.id.tv_repay_time://房贷还款日
                if (!isEditMode) {
                    showRepayDayDialog();
                } else {
                    showNonEditableTip();
                }
                break;
            case R.id.account_color_container://识别颜色 编辑模式也可操作
                openFundColorPicker();
                break;

            case R.id.business_container:
                if (isEditMode) showNonEditableTip();
                break;
            case R.id.fund_container:
                if (isEditMode) showNonEditableTip();
                break;
            case R.id.ll_first_repayment:
                if (isEditMode) showNonEditableTip();
                break;

            default:
                break;
        }
    }

    private void showNonEditableTip() {
        // The tip dialog is built once and reused; the isShowing check stops repeated taps from
        // calling show on a dialog that is already visible.
        if (tipDialog == null) {
            tipDialog = new Dialog(this, R.style.dialog2);
            tipDialog.setContentView(R.layout.dialog_all_text);
            TextView title = (TextView) tipDialog.findViewById(R.id.tv_title);
            title.setText("此项不可编辑");
            TextView msg = (TextView) tipDialog.findViewById(R.id.tv_introduce);
            msg.setText("房贷账户创建后，贷款方式、金额等内容若变动会影响原还款账单，所以不能再次编辑哦！\n" +
                    "若有变动，建议您删除此房贷账户后重建~");
            View btn = tipDialog.findViewById(R.id.tv_cancel_settle);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            });
        }
        if (!tipDialog.isShowing()) tipDialog.show();
    }

    /**
     * 显示贷款类型选择
     */
    private void showLoanTypeDialog() {
        if (loanTypeDialog == null) {
            loanTypeDialog = new LoanTypeDialog(this);
        }
        if (!loanTypeDialog.isShowing()) {
            loanTypeDialog.show();
        }
        // The listener is set again on every call. The callback stores the picked type and shows
        // only the matching input sections; type 3 shows both the commercial and the fund section.
        loanTypeDialog.setOnLoanTypeListener(new LoanTypeDialog.OnLoanTypeListener() {
            @Override
            public void onLoanTypeSelected(int loanType) {
                AddHouseLoanActivity.this.loanType = loanType;
                switch (loanType) {
                    case 1://商业贷款
                        tvLoanType.setText("商业贷款");
                        businessContainer.setVisibility(View.VISIBLE);
                        fundContainer.setVisibility(View.GONE);
                        break;
                    case 2://公积金贷款
                        tvLoanType.setText("公积金贷款");
                        businessContainer.setVisibility(View.GONE);
                        fundContainer.setVisibility(View.VISIBLE);
                        break;
                    case 3://组合贷款
                        tvLoanType.setText("组合贷款");
                        businessContainer.setVisibility(View.VISIBLE);
                        fundContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * 显示贷款年限选择
     */
    private void showLoanYearDialog() {
        if (loanYearDialog == null) {
            loanYearDialog = new LoanYearDialog(this);
            // The initial selection comes from houseLoan, which createHouseLoan set to the default
            // of 20 years. It is applied only when the dialog is first created, so later picks
            // persist within the dialog.
            loanYearDialog.selectYear(houseLoan.getLoanyear(), false);
            loanYearDialog.setOnLoanYearListener(new LoanYearDialog.OnLoanYearListener() {
                @Override
                public void onLoanYearSelected(int loanYear) {
                    loanYears = loanYear;
                    tvLoanDeadline.setText(loanYearDialog.getSelectedText());
                }
            });
        }
        if (!loanYearDialog.isShowing()) {
            loanYearDialog.show();
        }
    }

    /**
     * 显示首次还款年月选择
     */
    private void showStartDateDialog() {
        if (startDateDialog == null) {
            startDateDialog = new StartDateDialog(this, new StartDateDialog.OnStartDateListener() {

                @Override
                public void onStartDateSelected(int year, int month) {
                    Calendar calendar = Calendar.getInstance();
                    // month is passed to Calendar.set as zero-based and displayed as month + 1.
                    // The day is set to the current repaymentDay, so startDate stays on the
                    // repayment day.
                    calendar.set(year, month, repaymentDay);
                    DateUtils.clearTime(calendar);
                    startDate = calendar.getTime();
                    DateUtils.clearTime(Calendar.getInstance());
                    String pastehour = year + "-" + (month + 1 < 10 ? "0" + (month + 1) : (month + 1));
                    tvStartTime.setText(pastehour);

                }
            });
        }
        startDateDialog.setTitle("首次还款年月");
        startDateDialog.show();
    }

    /**
     * 显示还款方式选择
     */
    private void showRepayTypeDialog() {
        if (repayTypeDialog == null) {
            repayTypeDialog = new RepayTypeDialog(this);
            repayTypeDialog.setOnRepayTypeListener(new RepayTypeDialog.OnRepayTypeListener() {
                @Override
                public void onRepayTypeSelected(int repayType) {
                    AddHouseLoanActivity.this.repaymentType = repayType;
                    switch (repaymentType) {
                        case 1://等额本金
                            tvRepayType.setText("等额本金");
                            break;
                        case 2://等额本息
                            tvRepayType.setText("等额本息");
                            break;
                    }
                }
            });
        }
        if (!repayTypeDialog.isShowing()) {
            repayTypeDialog.show();
        }
    }

    /**
     * 显示房贷还款日选择
     */
    private void showRepayDayDialog() {
        if (repayDayDialog == null) {
            repayDayDialog = new DayPickerDialog(this);
            repayDayDialog.setTitle("房贷还款日");
            // A day count of 28 matches the shortest month, February. The initial selection is day
            // 1 for a new loan, or the stored repayment date when editing.
            repayDayDialog.setDayCount(28);
            if (!isEditMode) {
                repayDayDialog.selectDay(1, false);
            } else {
                repayDayDialog.selectDay(houseLoan.getRepaymentdate(), false);
            }
            repayDayDialog.setOnDaySelectListener(new DayPickerDialog.OnDaySelectListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onDaySelected(int day) {
                    repaymentDay = day;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    // startDate keeps its year and month and moves to the picked day, and
                    // houseLoan gets the day at once as well, so createRemind and the schedule
                    // both see it.
                    calendar.set(Calendar.DAY_OF_MONTH, repaymentDay);
                    startDate = calendar.getTime();
                    houseLoan.setRepaymentdate(repaymentDay);
                    tvRepayTime.setText(String.format("%d日", day));
                }
            });
        }
        if (!repayDayDialog.isShowing()) {
            repayDayDialog.show();
        }
    }

    private void openFundColorPicker() {
        // When no balance has been typed, the hint text is passed instead, so the color screen
        // always receives some money text to show.
        String textMoney = TextUtils.isEmpty(etLoanBalance.getText().toString()) ? etLoanBalance.getHint().toString() : etLoanBalance.getText().toString();
        startActivityForResult(FundAccountColorActivity.createIntent(this, textMoney, fundAccount), REQUEST_CODE_FUND_COLOR);
    }

    private void confirmDeleteFundAccount() {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(this, JZApp.getCurrentUser().getUserId())//判断是否账户只剩一个
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accountList) throws Exception {
                        // A fresh account list is queried, and deletion is blocked when it is null
                        // or has one account or fewer. The confirmation dialog is reached only
                        // when at least two accounts exist.
                        if (accountList == null || accountList.size() <= 1) {
                            showToast("至少保留一个账户");
                        } else {
                            showDeleteConfirmDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    private void showDeleteConfirmDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage("删除该账户，\n其对应的记账数据将一并删除").setPositiveButton("一并删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFundAccount();
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void deleteFundAccount() {
        // A second guard uses the count loaded at startup. Nothing is deleted while houseLoan is
        // null, for example when loadHouseLoan found no loan.
        if (fundAccountCount == 1) {
            showToast("至少要保留一个账户哦");
        } else if (houseLoan != null) {
            if (houseLoan.getUserid() == null) {
                houseLoan.setUserid(JZApp.getCurrentUserId());
            }
            addDisposable(DataManager.getInstance().getHouseLoanService().deleteHouseLoan(this, houseLoan)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            showToast("已删除");
                            // After deletion, AccountChangedEvent with type 2 and
                            // DataChangedEvent2 are posted on the app event bus and a delayed sync
                            // is requested. The screen closes with RESULT_OK only after the
                            // recycle-bin tip dialog is dismissed.
                            AccountChangedEvent event = new AccountChangedEvent(fundAccount, 2);
                            JZApp.getEBus().post(event);
                            JZApp.getEBus().post(new DataChangedEvent2(JZApp.getCurrentUser()));
                            JZApp.doDelaySync();

                            Dialog dialog = new RecycleBinTipDialog(asContext(), 0);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            showToast("删除失败");
                            logger.d("delete fundAccount failed!", throwable);
                        }
                    }));
        }
    }

    /**
     * 保存房贷卡
     */
    private void saveHouseLoan() {
        //按顺序验证名称，贷款余额,首月还款本金
        //如果是创建则需要验证
        //房贷卡名不可为空
        if (StringUtils.isEmpty(etHouseName.getText().toString())) {
            // Checks run in order: name, balance, first repayment, then per-type amounts and
            // rates. The first empty field produces its toast and stops the save, so only one
            // message appears per tap.
            showToast("房产名称不可以为空哦!");
            return;
        }
        //贷款余额不可为空
        if (StringUtils.isEmpty(etLoanBalance.getText().toString())) {
            showToast("房贷卡余额不可以为空哦!");
            return;
        }
        //首月还款不可为空
        if (StringUtils.isEmpty(etFirstRepaymentMoney.getText().toString())) {
            showToast("首次还款金额不能为空哦!");
            return;
        }

        // Loan terms are read and validated only when creating. In edit mode houseLoan keeps the
        // terms loaded from storage and only name, memo, balance and valuation change.
        if (!isEditMode) {
            //初始化贷款类型等信息
            switch (loanType) {
                case 1://商业贷款
                    if (StringUtils.isEmpty(etBusinessLimit.getText().toString())) {
                        showToast("商贷金额不能为空哦!");
                        return;
                    }
                    if (StringUtils.isEmpty(etBusinessRate.getText().toString())) {
                        showToast("商贷利率不能为空哦!");
                        return;
                    }
                    // The parsed amount goes both into houseLoan and into commercialLoanAmount;
                    // buildRepayments depends on the field, so this switch must run before it.
                    commercialLoanAmount = Double.parseDouble(etBusinessLimit.getText().toString());
                    houseLoan.setCommercialmoney(commercialLoanAmount);
                    houseLoan.setCommercialinterst(Double.parseDouble(etBusinessRate.getText().toString()));
                    break;
                case 2://公积金贷款
                    if (StringUtils.isEmpty(etFundLimit.getText().toString())) {
                        showToast("公积金贷金额不能为空哦!");
                        return;
                    }
                    if (StringUtils.isEmpty(etFundRate.getText().toString())) {
                        showToast("公积金贷利率不能为空哦!");
                        return;
                    }

                    providentLoanAmount = Double.parseDouble(etFundLimit.getText().toString());
                    houseLoan.setProvidentmoney(Double.parseDouble(etFundLimit.getText().toString()));
                    houseLoan.setProvidentinterest(Double.parseDouble(etFundRate.getText().toString()));
                    break;
                case 3://组合贷款
                    if (StringUtils.isEmpty(etBusinessLimit.getText().toString())) {
                        showToast("商贷金额不能为空哦!");
                        return;
                    }
                    if (StringUtils.isEmpty(etBusinessRate.getText().toString())) {
                        showToast("商贷利率不能为空哦!");
                        return;
                    }
                    if (StringUtils.isEmpty(etFundLimit.getText().toString())) {
                        showToast("公积金贷金额不能为空哦!");
                        return;
                    }
                    if (StringUtils.isEmpty(etFundRate.getText().toString())) {
                        showToast("公积金贷利率不能为空哦!");
                        return;
                    }
                    commercialLoanAmount = Double.parseDouble(etBusinessLimit.getText().toString());
                    providentLoanAmount = Double.parseDouble(etFundLimit.getText().toString());

                    houseLoan.setCommercialmoney(commercialLoanAmount);
                    houseLoan.setCommercialinterst(Double.parseDouble(etBusinessRate.getText().toString()));
                    houseLoan.setProvidentmoney(Double.parseDouble(etFundLimit.getText().toString()));
                    houseLoan.setProvidentinterest(Double.parseDouble(etFundRate.getText().toString()));
                    break;
            }
            //利率不可超过10%
            if (StringUtils.isNotEmpty(etBusinessRate.getText().toString())) {
                if (AppUtils.toInt(etBusinessRate.getText().toString()) > 10) {
                    showToast("商贷利率超过最大范围了哦!");
                    return;
                }
            }
            if (StringUtils.isNotEmpty(etFundRate.getText().toString())) {
                if (AppUtils.toInt(etFundRate.getText().toString()) > 10) {
                    showToast("公积金利率超过最大范围了哦!");
                    return;
                }
            }

            houseLoan.setLoanyear(loanYears);
            houseLoan.setLoanType(loanType);
            // The period count is always twelve times the years, matching the number of entries
            // the schedule loops produce.
            houseLoan.setLoannumber(loanYears * 12);
            houseLoan.setRepaymenttype(repaymentType);
            houseLoan.setRepaymentdate(repaymentDay);
            houseLoan.setFirstRepaymentMoney(Double.parseDouble(etFirstRepaymentMoney.getText().toString()));
        }

        fundAccount.setAccountName(etHouseName.getText().toString());
        fundAccount.setAccountMemo(etAccountMemo.getText().toString());
        houseLoan.setFundAccount(fundAccount);


        houseLoan.setHousename(etHouseName.getText().toString());
        // Double.parseDouble throws NumberFormatException for text it cannot parse. The input is
        // only checked for emptiness above, so its format depends on the DecimalInputWatcher.
        houseLoan.setLoanbalance(Double.parseDouble(etLoanBalance.getText().toString()));
        if (StringUtils.isNotEmpty(etHouseAssessment.getText().toString())) {
            // The valuation is rounded by AppUtils.roundMoney and then truncated to int before
            // storing. When the field is empty the previous valuation is kept.
            houseLoan.setHousevaluation((int) AppUtils.roundMoney(Double.parseDouble(etHouseAssessment.getText().toString())));
        }


        double balance = Double.parseDouble(etLoanBalance.getText().toString());
        Single<Integer> action;
        if (!isEditMode) {
            houseLoan.setInterestdate(startDate);
            List<HouseLoanRepayment> repayments = buildRepayments();
            // The schedule is built before these checks, because the first period's principal is
            // needed for them. The first repayment must be at least that principal and at most the
            // combined loan amount; an unused loan part counts as 0.
            if (houseLoan.getFirstRepaymentMoney() < repayments.get(0).getPrincipal()) {
                showToast("首月还款金额不能小于首月还款本金哦！ "+"还款本金: "+repayments.get(0).getPrincipal()+"元");
                return;
            }
            if (houseLoan.getFirstRepaymentMoney() > houseLoan.getProvidentmoney() + houseLoan.getCommercialmoney()) {
                showToast("首月还款金额不能大于贷款金额！");
                return;
            }
            // A new loan is saved together with its full repayment list and the balance. Editing
            // only updates the balance and the loan's editable fields.
            action = DataManager.getInstance().getHouseLoanService().saveHouseLoanWithRepayments(asContext(), houseLoan, balance, repayments);
        } else {//编辑状态
            houseLoan.setInterestdate(houseLoan.getInterestdate());//首次还款年月
            action = DataManager.getInstance().getHouseLoanService().updateHouseLoanBalance(asContext(), houseLoan, balance);
        }
        addDisposable(action.compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        // The service result is read as a code: -1 means a duplicate account name,
                        // a positive value means saved, and anything else is shown as a failure.
                        // Only success posts AccountChangedEvent (1 for edit, 0 for new) and
                        // closes with RESULT_OK.
                        if (integer == -1) {
                            showToast("账户名重复");
                        } else if (integer > 0) {
                            showToast("保存成功");
                            int type = isEditMode ? 1 : 0;
                            JZApp.getEBus().post(new AccountChangedEvent(houseLoan.getFundAccount(), type));
                            setResult(RESULT_OK);
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("保存失败！");
                        logger.d("保存房贷卡账户失败！", throwable);
                    }
                }));
    }

    /**
     * 创建还款计划
     */
    private List<HouseLoanRepayment> buildRepayments() {
        List<HouseLoanRepayment> repayments;
        // The schedule is chosen by loanType: types 1 and 2 use the single-loan builder with their
        // own rate input and amount, type 3 combines both. Any other type throws a
        // RuntimeException.
        switch (loanType) {
            case 1:
                repayments = buildSingleLoanSchedule(etBusinessRate, commercialLoanAmount);
                break;
            case 2:
                repayments = buildSingleLoanSchedule(etFundRate, providentLoanAmount);
                break;
            case 3:
                repayments = buildCombinedLoanSchedule();
                break;
            default:
                throw new RuntimeException();
        }

        return repayments;
    }

    /**
     * 根据单一贷款方式计算还款计划
     */
    private List<HouseLoanRepayment> buildSingleLoanSchedule(final EditText currentEt, double amount) {
        // splitYearMonth gives a zero-based month, e.g. March gives startMonth 2. The loops below
        // depend on that offset.
        int[] startYM = splitYearMonth(startDate);
        int startYear = startYM[0];
        int startMonth = startYM[1];

        int ym = 0;//当前期数，用于计算等额本息每期的金额
        int number = 1;
        List<HouseLoanRepayment> repayments = new ArrayList<>();
        if (repaymentType == 2) {
            // There are loanYears + 1 calendar years because the schedule starts partway through a
            // year. The first year covers the start month through December, the middle years all
            // twelve months, and the last year months 1 to startMonth. Example: start March
            // (startMonth 2), 20 years gives 10 + 19*12 + 2 = 240 periods, matching loannumber.
            for (int year = 1; year <= loanYears + 1; year++) {
                for (int month = 1; month <= 12; month++) {
                    HouseLoanRepayment repayment = new HouseLoanRepayment();
                    String curMonth;
                    if (year == 1) { //第一年
                        // Adding the 1-based loop month to the zero-based startMonth gives the
                        // real month: with startMonth 2, month 1 gives offset 3 (March). Once
                        // offset passes 12 the rest of the first year is skipped.
                        int offset = startMonth + month;
                        if (offset > 12) {
                            break;
                        }
                        curMonth = offset < 10 ? "0" + offset : "" + offset;
                    } else if (year == loanYears + 1) {//最后一年
                        if (month > startMonth) {
                            break;
                        }
                        curMonth = month < 10 ? "0" + month : "" + month;
                    } else {//中间部分年限
                        curMonth = month < 10 ? "0" + month : "" + month;
                    }
                    // Dates are built as zero-padded text, e.g. year 2024, month "03", day 5 gives
                    // "2024-03-05". The year advances by one for each outer-loop iteration.
                    repayment.setRepaymentdate(startYear + year - 1 + "-" + curMonth + "-" +
                            (repaymentDay < 10 ? ("0" + repaymentDay) : ("" + repaymentDay)));
                    //还款方式是等额本息
                    repayment.setRepaymentnumber(number++);
                    ym++;
                    // The rate input holds an annual percentage, so dividing by 1200 gives the
                    // monthly rate: 4.9 becomes about 0.0040833. ym is the 1-based period number
                    // within the schedule.
                    double principal = calcEqualPaymentPrincipal(amount,
                            Double.parseDouble(currentEt.getText().toString()) / 1200,
                            loanYears * 12,
                            ym);
                    double interest = calcEqualPaymentInterest(amount,
                            Double.parseDouble(currentEt.getText().toString()) / 1200,
                            loanYears * 12,
                            ym);
                    double payment = principal + interest;
                    // For the first period the user-typed first repayment replaces the computed
                    // payment and the interest becomes the difference. Example: principal 500 and
                    // typed 1800 store interest 1300.
                    if (ym == 1) {

                        payment = Double.parseDouble(etFirstRepaymentMoney.getText().toString());
                        interest = payment - principal;

                    }

                    // The id is the fund id, an underscore, then year and two-digit month, e.g.
                    // "<fundId>_202403", so each month of one account gets a distinct id.
                    repayment.setCrepamentid(houseLoan.getFundAccount().getFundId()+"_"+(startYear + year - 1) + curMonth);
                    repayment.setFundAccount(houseLoan.getFundAccount());
                    repayment.setCuserid(JZApp.getCurrentUserId());
                    //设置每一期的还款金额
                    repayment.setPaymentmoney(Double.parseDouble(AppUtils.formatMoney(payment)));
                    //设置每一期的本金
                    repayment.setPrincipal(Double.parseDouble(AppUtils.formatMoney(principal)));
                    //设置每一期的利息
                    repayment.setInterest(Double.parseDouble(AppUtils.formatMoney(interest)));

                    repayments.add(repayment);
                }
            }
        } else {
            //还款方式是等额本金 本金处理：每期本金一样，剩余本金递减，利息递减
            double surplusPrincipal = amount;//剩余金额,剩余本金,算等额本金一次递减的本金用
            for (int year = 1; year <= loanYears + 1; year++) {
                for (int month = 1; month <= 12; month++) {
                    HouseLoanRepayment repayment = new HouseLoanRepayment();
                    String curMonth;
                    if (year == 1) {
                        int offset = startMonth + month;
                        if (offset > 12) {
                            break;
                        }
                        if (offset < 10) {
                            curMonth = "0" + offset;
                        } else {
                            curMonth = "" + offset;
                        }
                    } else if (year == loanYears + 1) {
                        if (month > startMonth) {
                            break;
                        }
                        if (month < 10) {
                            curMonth = "0" + month;
                        } else {
                            curMonth = "" + month;
                        }
                    } else {
                        if (month < 10) {
                            curMonth = "0" + month;
                        } else {
                            curMonth = "" + month;
                        }
                    }
                    repayment.setRepaymentdate(startYear + year - 1 + "-" + curMonth + "-" +
                            (repaymentDay < 10 ? "0" + repaymentDay : "" + repaymentDay));

                    //还款方式是等额本金
                    double principal = calcEqualPrincipalPart(amount, loanYears * 12);
                    double interest = calcSimpleInterest(surplusPrincipal,
                            Double.parseDouble(currentEt.getText().toString()) / 1200);
                    double payment = principal + interest;
                    //剩余金额递减
                    surplusPrincipal -= principal;
                    // Floating-point subtraction can take the remainder slightly below zero in the
                    // last period, so it is clamped at 0 so that interest never turns negative.
                    if (surplusPrincipal <= 0) {
                        surplusPrincipal = 0;
                    }
                    if (number == 1) {
                        payment = Double.parseDouble(etFirstRepaymentMoney.getText().toString());
                        interest = payment - principal;
                    }
                    //设置每一期的还款金额
                    repayment.setPaymentmoney(Double.parseDouble(AppUtils.formatMoney(payment)));
                    //设置每一期的本金
                    repayment.setPrincipal(Double.parseDouble(AppUtils.formatMoney(principal)));
                    //设置每一期的利息
                    repayment.setInterest(Double.parseDouble(AppUtils.formatMoney(interest)));


                    repayment.setCrepamentid(houseLoan.getFundAccount().getFundId() + "_"+(startYear + year - 1) + curMonth);
                    repayment.setFundAccount(houseLoan.getFundAccount());
                    repayment.setRepaymentnumber(number++);
                    repayment.setCuserid(JZApp.getCurrentUserId());
                    repayments.add(repayment);
                }
            }
        }
        return repayments;
    }

    /**
     * 根据组合贷款计算还款计划
     */
    private List<HouseLoanRepayment> buildCombinedLoanSchedule() {
        int[] startYM = splitYearMonth(startDate);
        int startYear = startYM[0];
        int startMonth = startYM[1];

        int ym = 0;//当前期数，用于计算等额本息每期的金额
        int number = 1;

        List<HouseLoanRepayment> repayments = new ArrayList<>();
        // Uses the same period layout and dates as the single-loan builder, but computes the
        // commercial and provident parts separately with their own rates and adds them per period.
        if (repaymentType == 2) {
            //还款方式是等额本息 本金处理：每期固定还款额一样，本金递增，利息递减
            for (int year = 1; year <= loanYears + 1; year++) {
                for (int month = 1; month <= 12; month++) {
                    HouseLoanRepayment repayment = new HouseLoanRepayment();
                    String curMonth;
                    if (year == 1) {
                        int offset = startMonth + month;
                        if (offset > 12) {
                            break;
                        }
                        curMonth = offset < 10 ? "0" + offset : "" + offset;
                    } else if (year == loanYears + 1) {
                        if (month > startMonth) {
                            break;
                        }
                        curMonth = month < 10 ? "0" + month : "" + month;
                    } else {
                        curMonth = month < 10 ? "0" + month : "" + month;
                    }
                    repayment.setRepaymentdate(startYear + year - 1 + "-" + curMonth + "-" +
                            (repaymentDay < 10 ? "0" + repaymentDay : "" + repaymentDay));
                    //还款方式是等额本息
                    repayment.setRepaymentnumber(number++);
                    ym++;
                    double commercialLoanPrincipal = calcEqualPaymentPrincipal(commercialLoanAmount,//商业贷款等额本息每期还的本金
                            Double.parseDouble(etBusinessRate.getText().toString()) / 1200,
                            loanYears * 12,
                            ym);
                    double commercialLoanInterest = calcEqualPaymentInterest(commercialLoanAmount,//商业贷款等额本息每期还的利息
                            Double.parseDouble(etBusinessRate.getText().toString()) / 1200,
                            loanYears * 12,
                            ym);

                    double providentLoanPrincipal = calcEqualPaymentPrincipal(providentLoanAmount,//公积金贷款等额本息每期还的本金
                            Double.parseDouble(etFundRate.getText().toString()) / 1200,
                            loanYears * 12,
                            ym);
                    double providentLoanInterest = calcEqualPaymentInterest(providentLoanAmount,//公积金贷款等额本息每期还的利息
                            Double.parseDouble(etFundRate.getText().toString()) / 1200,
                            loanYears * 12,
                            ym);
                    // The period total is the sum of both loans' principal and interest. Only the
                    // summed principal and interest are stored, not the split between the two
                    // loans.
                    double payment = commercialLoanPrincipal + commercialLoanInterest + providentLoanPrincipal + providentLoanInterest;
                    double principal = commercialLoanPrincipal + providentLoanPrincipal;
                    double interest = providentLoanInterest + commercialLoanInterest;
                    if (ym == 1) {
                        payment = Double.parseDouble(etFirstRepaymentMoney.getText().toString());
                        interest = payment - principal;
                    }

                    repayment.setCrepamentid(houseLoan.getFundAccount().getFundId() + "_"+(startYear + year - 1) + curMonth);
                    repayment.setFundAccount(houseLoan.getFundAccount());
                    repayment.setCuserid(JZApp.getCurrentUserId());
                    //设置每一期的还款金额
                    repayment.setPaymentmoney(Double.parseDouble(AppUtils.formatMoney(payment)));
                    //设置每一期的本金
                    repayment.setPrincipal(Double.parseDouble(AppUtils.formatMoney(principal)));
                    //设置每一期的利息
                    repayment.setInterest(Double.parseDouble(AppUtils.formatMoney(interest)));
                    repayments.add(repayment);
                }
            }
        } else {
            //还款方式是等额本金
            double commercialSurplus = commercialLoanAmount;//商业贷款剩余本金
            double providentSurplus = providentLoanAmount;//公积金贷剩余本金
            for (int year = 1; year <= loanYears + 1; year++) {
                for (int month = 1; month <= 12; month++) {
                    HouseLoanRepayment repayment = new HouseLoanRepayment();
                    String curMonth;
                    if (year == 1) {
                        int offset = startMonth + month;
                        if (offset > 12) {
                            break;
                        }
                        if (offset < 10) {
                            curMonth = "0" + offset;
                        } else {
                            curMonth = "" + offset;
                        }
                    } else if (year == loanYears + 1) {
                        if (month > startMonth) {
                            break;
                        }
                        if (month < 10) {
                            curMonth = "0" + month;
                        } else {
                            curMonth = "" + month;
                        }
                    } else {
                        if (month < 10) {
                            curMonth = "0" + month;
                        } else {
                            curMonth = "" + month;
                        }
                    }
                    repayment.setRepaymentdate(startYear + year - 1 + "-" + curMonth + "-" +
                            (repaymentDay < 10 ? "0" + repaymentDay : "" + repaymentDay));
                    //还款方式是等额本金
                    double commercialPrincipal = calcEqualPrincipalPart(commercialLoanAmount, loanYears * 12);//商业贷款等额本金本金
                    double providentPrincipal = calcEqualPrincipalPart(providentLoanAmount, loanYears * 12);//公积金贷款等额本金本金
                    double commercialInterest = calcSimpleInterest(commercialSurplus,//商业贷款等额本金的利息
                            Double.parseDouble(etBusinessRate.getText().toString()) / 1200);
                    double providentInterest = calcSimpleInterest(providentSurplus,//公积金贷款等额本金的利息
                            Double.parseDouble(etFundRate.getText().toString()) / 1200);
                    // The first-period override below replaces this combined payment with the
                    // typed value. It runs after the remainders are reduced, so the balances still
                    // fall by the computed principal.
                    double payment = commercialPrincipal + providentPrincipal + commercialInterest + providentInterest;
                    double principal = commercialPrincipal + providentPrincipal;
                    double interest = commercialInterest + providentInterest;

                    //剩余金额递减
                    commercialSurplus -= commercialPrincipal;
                    if (commercialSurplus <= 0) {
                        commercialSurplus = 0;
                    }
                    providentSurplus -= providentPrincipal;
                    if (providentSurplus <= 0) {
                        providentSurplus = 0;
                    }
                    if (number == 1) {
                        payment = Double.parseDouble(etFirstRepaymentMoney.getText().toString());
                        interest = payment - principal;
                    }
                    //设置每一期的还款金额
                    repayment.setPaymentmoney(Double.parseDouble(AppUtils.formatMoney(payment)));
                    //设置每一期的本金
                    repayment.setPrincipal(Double.parseDouble(AppUtils.formatMoney(principal)));
                    //设置每一期的利息
                    repayment.setInterest(Double.parseDouble(AppUtils.formatMoney(interest)));
                    repayment.setCrepamentid(houseLoan.getFundAccount().getFundId() + "_"+(startYear + year - 1) + curMonth);
                    repayment.setFundAccount(houseLoan.getFundAccount());
                    repayment.setRepaymentnumber(number++);
                    repayment.setCuserid(JZApp.getCurrentUserId());

                    repayments.add(repayment);
                }
            }
        }
        return repayments;
    }

    /**
     * 分割出年月
     *
     * @param date 日期
     * @return int数组，第0个是年，第1个是月
     */
    private int[] splitYearMonth(Date date) {
        // Returns null for a null date; the schedule builders index the result directly and rely
        // on startDate having been set by initDefaultStartDate.
        if (date == null) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)};
    }

    /**
     * 计算等额本息的本金
     *
     * @param total 总借款额
     * @param rate  月利率(年利率/12)
     * @param ym    总月份数
     * @param month 设置需要计算的期数第期
     * @return 返回等额本息每期还款本金
     */
    private double calcEqualPaymentPrincipal(double total, double rate, int ym, int month) {
        // Principal of period k is P·r·(1+r)^(k-1) / ((1+r)^n − 1). Example: P 1200, r 0.01, n 2
        // gives k=1 about 597.01 and k=2 about 602.99, adding up to the loan. A total of 0 returns
        // 0 without computing, which covers an unused part of a combined loan.
        return 0 == total ? 0 : total * rate * (pow((1 + rate), month - 1)) / (pow((1 + rate), ym) - 1);
    }

    /**
     * 计算等额本息的利息
     *
     * @param total 总借款额
     * @param rate  月利率(年利率/12)
     * @param ym    总月数
     * @param month 设置需要计算的期数
     * @return 返回等额本息每期还款利息
     */
    private double calcEqualPaymentInterest(Double total, double rate, int ym, int month) {
        // Interest of period k is P·r·((1+r)^n − (1+r)^(k-1)) / ((1+r)^n − 1). Added to the
        // principal formula the total is the constant P·r·(1+r)^n / ((1+r)^n − 1). With P 1200, r
        // 0.01, n 2 the interest is 12 then about 6.03, each payment about 609.
        return 0 == total ? 0 : total * rate * (pow(1 + rate, ym) - pow(1 + rate, month - 1)) / (pow(1 + rate, ym) - 1);
    }

    /**
     * 计算等额本金的本金
     *
     * @param amount 贷款本金
     * @param ym     总月数
     * @return 返回等额本金每期还款本金
     */
    private double calcEqualPrincipalPart(double amount, int ym) {
        // An even split of the amount over all periods, e.g. 240000 over 240 gives 1000; a zero
        // amount returns 0 without dividing.
        return 0 == amount ? 0 : amount / ym;
    }

    /**
     * 计算等额本金的利息
     *
     * @param principal 剩余本金
     * @param rate      月利率（年利率/12）
     * @return 返回等额本金每期还款利息
     */
    private double calcSimpleInterest(double principal, double rate) {
        // One month's interest on the remaining principal, e.g. 100000 at 0.004 gives 400; a zero
        // remainder gives 0.
        return 0 == principal ? 0 : principal * rate;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so cancelling the color or remind screen
        // leaves the current account and remind unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FUND_COLOR:
                    // The color screen returns the whole account under EXTRA_FUND_ACCOUNT, and it
                    // replaces the field, so the colors chosen there are what gets saved. A null
                    // account skips the redraw in initNewFundAccountColor.
                    fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                    initNewFundAccountColor(fundAccount);
                    break;
                case REQUEST_CODE_REMIND:
                    Remind remind = data.getParcelableExtra("PARAM_REMIND");
                    applyRemind(remind);
                    break;
            }
        }
    }
    public void applyRemind(Remind remind) {
        // The remind is attached before the switch is touched, so the switch listener finds it and
        // only updates its state instead of reopening the remind editor. A null remind clears the
        // switch and the date text.
        this.houseLoan.setRemind(remind);
        if (remind == null) {
            remindSwitch.setChecked(false, false);
            tvRemindDate.setText("");
        } else {
            remindSwitch.setChecked(remind.getState() == 1);
            String cycleDateText;
            // Cycle codes map to display text: 0 daily, 1 workdays, 2 weekends, 3 weekly on the
            // start date's weekday, 4 monthly on its day, 5 last day of month, 6 yearly on its
            // month and day. Any other code is shown as once on the start date's month and day.
            switch (remind.getCycle()) {
                case 0:
                    cycleDateText = "每天";
                    break;
                case 1:
                    cycleDateText = "每个工作日";
                    break;
                case 2:
                    cycleDateText = "每个周末";
                    break;
                case 3:
                    SimpleDateFormat dateFormat = new SimpleDateFormat("E", Locale.CHINA);
                    cycleDateText = "每周" + dateFormat.format(remind.getStartDate());
                    break;
                case 4:
                    dateFormat = new SimpleDateFormat("d日", Locale.CHINA);
                    cycleDateText = "每月" + dateFormat.format(remind.getStartDate());
                    break;
                case 5:
                    cycleDateText = "每月最后一天";
                    break;
                case 6:
                    dateFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
                    cycleDateText = "每年" + dateFormat.format(remind.getStartDate());
                    break;
                default:
                    dateFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
                    cycleDateText = "仅一次" + dateFormat.format(remind.getStartDate());
                    break;
            }
            // The time of day is added to every cycle text. For cycle 4 starting on the 15th at
            // 12:00 the label reads "每月15日 12:00".
            SimpleDateFormat timeFormat = new SimpleDateFormat(" HH:mm", Locale.CHINA);
            cycleDateText += timeFormat.format(remind.getStartDate());
            tvRemindDate.setText(cycleDateText);
        }
    }


    private void initNewFundAccountColor(FundAccount fundAccount) {
        // Redraws the card swatch from the account's start and end colors, converted by
        // AppUtils.parseColor; nothing happens for a null account.
        if (fundAccount != null) {
            drawCardColor(AppUtils.parseColor(fundAccount.getStartColor()), AppUtils.parseColor(fundAccount.getEndColor()));
        }
    }

    public void drawCardColor(int startColor, int endColor) {
        // The image view is set to a software layer, then given a new GradientBackgroundDrawable
        // from the two colors with corner radius 5 and inset 5. It replaces any swatch drawn
        // earlier.
        ivHouseColor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(this, startColor, endColor, false);
        drawable.setCornerRadius(5);
        drawable.setInset(5);
        ivHouseColor.setImageDrawable(drawable);
    }

}
