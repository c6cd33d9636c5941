/*
 * Drives a screen for creating or editing a transfer between two fund accounts, either once or on
 * a repeating cycle. onCreate picks the mode from the cycle-id extra: add mode builds a fresh
 * TransferCycle and fills in default accounts, today's date and the first cycle option, while edit
 * mode loads the stored cycle and then fills the form from it. The single transferCycle object is
 * shared state; the account, date and cycle pickers write into it, and validateAndSave copies the
 * typed amounts into it before saving. Before saving in edit mode, both accounts are looked up
 * again; only then is the cycle added or updated. The out account's fetched balance is cached and
 * drives the fee and over-balance hint below the amount field.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.OptionDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.sync.BookSyncCounter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.ui.JZImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 添加转账
 */
public class AddFundTransferActivity extends BaseActivity implements View.OnClickListener,
        OptionDialog.OnOptionSelectedListener,
        YearMonthDayPickerDialog.OnDateSelectListener,
        FundAccountDialog.OnFundAccountSelectListener {

    /**
     * Intent extra key for the cycle id; a non-empty value puts the screen into edit mode.
     */
    private static final String CYCLE_ID_PARAM = "PARAM_CYCLE_ID";

    /**
     * 小插件转账参数
     */
    public static final String WIDGET_PARAM = "PARAM_WIDGET";

    /**
     * 周期id可不传,也可为null
     *
     * @param context 　上下文
     * @param cycleId 转账周期的id
     */
    public static Intent newIntent(Context context, @Nullable String cycleId) {
        // A null cycleId stores a null extra, which onCreate's TextUtils.isEmpty check treats as
        // add mode.
        Intent intent = new Intent(context, AddFundTransferActivity.class);
        intent.putExtra(CYCLE_ID_PARAM, cycleId);
        return intent;
    }

    /**
     * The start and end pickers share one dialog and one callback, so these values, kept in
     * datePickTarget, tell onDateSelected which date a result belongs to.
     */
    private static final int DATE_TARGET_START = 0;//开始日期
    private static final int DATE_TARGET_END = 1;//结束日期

    private View rootView;

    /**
     * Created on first use in showCyclePicker and reused afterwards.
     */
    private OptionDialog cyclePicker;

    /**
     * Created lazily by whichever of the start or end pickers opens first, then shared by both.
     */
    private YearMonthDayPickerDialog datePicker;

    private FundAccountDialog accountPicker;

    /**
     * The model every picker and the save path read and write. In edit mode it stays null until
     * loadTransferCycle's callback assigns it.
     */
    private TransferCycle transferCycle;

    /**
     * isOutAccountSelecting is set in onClick before the shared account dialog opens, so
     * onFundAccountSelected knows which side the chosen account fills.
     */
    private boolean isEditMode, isOutAccountSelecting;

    private int datePickTarget = DATE_TARGET_START;

    /**
     * When true, back navigation and a successful add call finishAll, and the record buttons show
     * a toast instead of opening the record list.
     */
    private boolean fromWidget;

    /**
     * Fixed-pattern formatter used for both date labels.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        // A missing extra gives null here, which counts as add mode below.
        String id = getIntent().getStringExtra(CYCLE_ID_PARAM);
        fromWidget = WIDGET_PARAM.equals(getIntent().getStringExtra(WIDGET_PARAM));
        if (fromWidget) {
            EventTracker.trackEvent(this, "widget_transfer", "小插件_转账");
        }
        // Computed before initViews, because initViews reads it to choose titles, button text and
        // which sections are visible.
        isEditMode = !TextUtils.isEmpty(id);
        initViews();
        // In add mode createTransferCycle must run first, because the three calls after it all
        // write into transferCycle.
        if (!isEditMode) {
            createTransferCycle();
            loadFundAccounts();
            initDefaultDate();
            updateCycleType();
        } else {
            // In edit mode the form is filled only after the asynchronous load finishes; see
            // loadTransferCycle.
            loadTransferCycle(id);
        }
        // Reloads the account list whenever an account or data change event is posted on the app
        // bus. This keeps the pickers and default accounts current while the screen is open.
        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountChangedEvent
                        || o instanceof DataChangedEvent2) {
                    loadFundAccounts();
                }
            }
        }));
    }

    /**
     * Builds a new cycle with a random UUID id for the current user. The cycle type -1 matches the
     * first entry of cycleTypeValues, so the type and the label chosen by updateCycleType agree.
     */
    private void createTransferCycle() {
        transferCycle = new TransferCycle(UUID.randomUUID().toString());
        transferCycle.setUserId(JZApp.getCurrentUser().getUserId());
        transferCycle.setOperationType(0);
        transferCycle.setState(1);
        transferCycle.setCycleType(-1);//默认仅一次
    }

    /**
     * Runs the lookup through workerSThreadChange and, on success, stores the result, then loads
     * accounts and fills the form. The order matters, because refreshAccountViews and fillForm
     * both read transferCycle. orNull leaves transferCycle null when no cycle has this id. On
     * failure only a toast is shown, and the form stays unfilled.
     */
    private void loadTransferCycle(String id) {
        addDisposable(DataManager.getInstance().getTransferService()
                .getTransferCycleById(this, id)
                .compose(JZApp.<Optional<TransferCycle>>workerSThreadChange())
                .subscribe(new Consumer<Optional<TransferCycle>>() {
                    @Override
                    public void accept(Optional<TransferCycle> tran) throws Exception {
                        transferCycle = tran.orNull();
                        loadFundAccounts();
                        fillForm();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取失败");
                        logger.d("getTransferCycleById failed->", throwable);
                    }
                }));
    }

    /**
     * Copies the loaded amounts and memo into the fields, putting each cursor at the end of its
     * text. updateCycleType then sets the cycle label and end-date row, and updateDateViews writes
     * the date texts.
     */
    private void fillForm() {
        EditText transferMoney = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText transferFee = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        EditText transferMemo = (EditText) ViewFinder.find(rootView, R.id.transfer_memo);
        transferMoney.setText(AppUtils.formatMoneySigned(transferCycle.getMoney(), false, false));
        transferMoney.setSelection(transferMoney.length());
        transferFee.setText(AppUtils.formatMoneySigned(transferCycle.getPoundage(), false, false));
        transferFee.setSelection(transferFee.length());
        transferMemo.setText(transferCycle.getMemo());
        transferMemo.setSelection(transferMemo.length());
        updateCycleType();
        updateDateViews();
    }

    /**
     * Finds the views, sets up the toolbar and wires every clickable row to onClick. It also
     * attaches watchers to the amount and fee fields.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With an immersive status bar, the toolbar is padded down by the status bar height so its
        // content is not drawn under it.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        final TextView submit = (TextView) ViewFinder.find(rootView, R.id.transfer_ok);
        final EditText transferMoney = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText transferMemo = (EditText) ViewFinder.find(rootView, R.id.transfer_memo);
        final EditText transferFee = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        // Add mode shows the record shortcuts and hides the delete button; edit mode does the
        // reverse.
        if (!isEditMode) {
            toolbar.setTitle("添加转账");
            submit.setText("确认");
            ViewFinder.find(rootView, R.id.ll_record).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.delete_transfer_cycle).setVisibility(View.GONE);
        } else {
            toolbar.setTitle("编辑转账");
            submit.setText("保存");
            ViewFinder.find(rootView, R.id.ll_record).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.delete_transfer_cycle).setVisibility(View.VISIBLE);
        }
        // One account dialog serves both the out and the in side; isOutAccountSelecting tells its
        // callback which side is being picked.
        accountPicker = new FundAccountDialog(this, this);
        accountPicker.setAutoSelectLast(false);
        transferMoney.requestFocus();
        // Caps the memo at a length of 15 through AppUtils.limitTextLength.
        AppUtils.limitTextLength(this, transferMemo, 15);

        ViewFinder.find(rootView, R.id.iv_record).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.iv_cycle).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete_transfer_cycle).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_type_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_startdate_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_enddate_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_ok).setOnClickListener(this);
        // Each keystroke is trimmed to two decimal places in onTextChanged, and afterTextChanged
        // then recomputes the fee hint from the new value.
        transferMoney.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(transferMoney, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFeeHint();
            }
        });

        // Same handling as the amount field, so the hint follows edits to either field.
        transferFee.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimalInput(transferFee, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFeeHint();
            }
        });
    }

    /**
     * Parses both fields and decides whether to show a hint under the amount, comparing them with
     * remainingBalance. An empty field counts as 0. If parsing throws, the method returns and the
     * hint keeps its previous state.
     */
    private void updateFeeHint() {
        EditText moneyET = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText feeET = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        TextView tipsTV = (TextView) ViewFinder.find(rootView, R.id.fund_transfer_dest_get);
        double money = 0;
        double fee = 0;
        try {
            if (moneyET.length() > 0) {
                money = AppUtils.parseAmountOrZero(moneyET.getText().toString());
            }
            if (feeET.length() > 0) {
                fee = AppUtils.parseAmountOrZero(feeET.getText().toString());
            }
        } catch (Exception e) {
            return;
        }
        // The hint is hidden only when no fee is typed and either the balance is negative or it
        // covers the amount. For example, a balance of 100 with an amount of 50 and no fee gives
        // 100 - 50 = 50 >= 0, so the hint is hidden.
        if (feeET.length() <= 0
                && (remainingBalance < 0
                || remainingBalance - money - fee >= 0)) {
            tipsTV.setVisibility(View.GONE);
        } else {
            tipsTV.setVisibility(View.VISIBLE);
            // The over-balance text needs a positive balance and a negative rounded remainder. For
            // example, a balance of 100, amount 90 and fee 20 give 100 - 90 - 20 = -10, which
            // shows it. A balance of 100, amount 50 and fee 5 leave 45, which shows the fee note
            // instead.
            if (remainingBalance > 0 && AppUtils.round2(remainingBalance - money - fee) < 0) {
                tipsTV.setVisibility(View.VISIBLE);
                tipsTV.setText("转账与手续费合计金额已超余额");
            } else {
                tipsTV.setText("手续费将额外扣取");
            }
        }
    }

    /**
     * Fetches the current user's accounts through workerSThreadChange. It runs on create, after an
     * edit-mode load, and on account or data events.
     */
    private void loadFundAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) throws Exception {
                        // Gives the list to the dialog and clears its selected position with -1.
                        // showAccountPicker later selects the account for the side being picked.
                        accountPicker.setFundAccounts(list, null);
                        accountPicker.selectPosition(-1);
                        refreshAccountViews(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败！");
                        logger.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    /**
     * Last balance fetched for the out account; it is 0 until the first fetch completes.
     * updateFeeHint reads it.
     */
    private double remainingBalance;

    /**
     * Shows the out account's balance and an "all in" button when the balance is positive. With no
     * out account, or a balance of 0 or below, both views are hidden.
     */
    private void loadOutAccountBalance() {
        final TextView allMoney = (TextView) ViewFinder.find(rootView, R.id.fund_left_money);
        final TextView allInBtn = (TextView) ViewFinder.find(rootView, R.id.fund_left_money_all_in);
        if (transferCycle.getOutAccount() != null) {
            String accountId = transferCycle.getOutAccount().getFundId();
            String userId = transferCycle.getUserId();
            final EditText moneyEt = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
            addDisposable(DataManager.getInstance().getFundAccountService()
                    .getFundBalance(this, userId, accountId).compose(JZApp.<Double>workerSThreadChange())
                    .subscribe(new Consumer<Double>() {
                        @Override
                        public void accept(Double balance) throws Exception {
                            remainingBalance = balance;
                            if (balance <= 0) {
                                allMoney.setVisibility(View.GONE);
                                allInBtn.setVisibility(View.GONE);
                            } else {
                                // The label uses the grouped format for display. The button writes
                                // formatMoney's form into the amount field, and that edit fires
                                // the amount watcher and refreshes the fee hint.
                                String money = AppUtils.formatMoneySignedGrouped(balance, false, false);
                                final String result = AppUtils.formatMoney(balance);
                                allMoney.setText("余额" + money + "元");
                                allMoney.setVisibility(View.VISIBLE);
                                allInBtn.setVisibility(View.VISIBLE);
                                allInBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        moneyEt.setText(result);
                                    }
                                });
                            }
                        }
                    }));
        } else {
            allMoney.setVisibility(View.GONE);
            allInBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the out and in accounts and, in add mode, picks defaults. In add mode a side keeps its
     * current account when the list still contains it, and otherwise falls back to a list
     * position. Edit mode shows the cycle's stored accounts as they are and expects both to be
     * set. Every path ends by reloading the out balance.
     */
    private void refreshAccountViews(List<FundAccount> list) {
        final JZImageView outIcon = (JZImageView) ViewFinder.find(rootView, R.id.account_out_icon);
        final JZImageView inIcon = (JZImageView) ViewFinder.find(rootView, R.id.account_in_icon);
        final TextView outName = (TextView) ViewFinder.find(rootView, R.id.account_out_name);
        final TextView inName = (TextView) ViewFinder.find(rootView, R.id.account_in_name);
        if (!isEditMode) {
            FundAccount outAccount = null;
            FundAccount inAccount = null;
            // With no accounts both labels prompt for a choice. With exactly one, only the out
            // side gets a default, position 0, and the in label still prompts.
            if (list.size() < 2) {
                if (list.size() == 0) {
                    outName.setText("选择转出账户");
                    inName.setText("选择转入账户");
                } else if (list.size() == 1) {
                    outAccount = transferCycle.getOutAccount();
                    if (outAccount == null || !list.contains(outAccount)) {
                        outAccount = list.get(0);
                    }
                    outIcon.setImageName(outAccount.getColorIcon());
                    outName.setText(outAccount.getAccountName());
                    inName.setText("选择转入账户");
                }
            } else {
                // For example, with accounts [A, B, C], a stored out C and no in account, the out
                // side stays C and the in side defaults to B, position 1.
                outAccount = transferCycle.getOutAccount();
                if (outAccount == null || !list.contains(outAccount)) {
                    outAccount = list.get(0);
                }
                inAccount = transferCycle.getInAccount();
                if (inAccount == null || !list.contains(inAccount)) {
                    inAccount = list.get(1);
                }
                outIcon.setImageName(outAccount.getColorIcon());
                inIcon.setImageName(inAccount.getColorIcon());
                outName.setText(outAccount.getAccountName());
                inName.setText(inAccount.getAccountName());
            }
            // Only non-null choices are written back, so a branch that picked nothing leaves any
            // earlier selection in the model.
            if (outAccount != null) {
                transferCycle.setOutAccount(outAccount);
            }
            if (inAccount != null) {
                transferCycle.setInAccount(inAccount);
            }
        } else {
            FundAccount outAccount = transferCycle.getOutAccount();
            FundAccount inAccount = transferCycle.getInAccount();
            outName.setText(outAccount.getAccountName());
            inName.setText(inAccount.getAccountName());
            String outColor = outAccount.getColorIcon();
            String inColor = inAccount.getColorIcon();
            outIcon.setImageName(outColor);
            inIcon.setImageName(inColor);
        }
        loadOutAccountBalance();
    }

    /**
     * Sends today, cleared to midnight, through onDateSelected so the label and the model's start
     * date are set by the same path as a user pick. This passes that method's checks because
     * datePickTarget is still START, the cycle type is still -1, and today is not after today.
     */
    private void initDefaultDate() {
        if (!isEditMode) {
            Calendar now = Calendar.getInstance();
            DateUtils.clearTime(now);
            ((TextView) ViewFinder.find(rootView, R.id.date_type)).setText("转账日期");
            onDateSelected(now.get(Calendar.YEAR), now.get(Calendar.MONTH)
                    , now.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Rewrites the date rows from the model; a start date must already be set. A one-off cycle
     * hides the end-date text. A repeating cycle shows the end date, or the "选填" placeholder when
     * none is set.
     */
    private void updateDateViews() {
        if (transferCycle.getCycleType() == -1) {
            ViewFinder.find(rootView, R.id.transfer_end_date).setVisibility(View.GONE);
            ((TextView) (ViewFinder.find(rootView, R.id.date_type))).setText("转账日期");
            ((TextView) (ViewFinder.find(rootView, R.id.transfer_start_date))).setText(dateFormat.format(transferCycle.getStartDate()));
        } else {
            ((TextView) (ViewFinder.find(rootView, R.id.date_type))).setText("起始日期");
            ((TextView) (ViewFinder.find(rootView, R.id.transfer_start_date))).setText(dateFormat.format(transferCycle.getStartDate()));
            TextView endDateTV = (TextView) (ViewFinder.find(rootView, R.id.transfer_end_date));
            endDateTV.setVisibility(View.VISIBLE);
            endDateTV.setText(transferCycle.getEndDate() == null ?
                    "选填" : dateFormat.format(transferCycle.getEndDate()));
        }
    }

    /**
     * Passes the mode's cycle type through onItemSelected, so the label, the end-date row and the
     * model's cycle type are set together. Add mode uses the first option, value -1.
     */
    private void updateCycleType() {
        if (isEditMode) {
            onItemSelected(transferCycle.getCycleType(), cycleLabel(transferCycle.getCycleType()));
        } else {
            onItemSelected(cycleTypeValues[0], cycleTypeLabels[0]);
        }
    }

    /**
     * Linear search over the two parallel arrays. A type not in cycleTypeValues returns null.
     */
    private String cycleLabel(int cycleType) {
        for (int i = 0; i < cycleTypeValues.length; i++) {
            if (cycleType == cycleTypeValues[i]) {
                return cycleTypeLabels[i];
            }
        }
        return null;
    }

    /**
     * Most rows record which target is being picked before opening the shared dialog, so the
     * dialog callback can route its result.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_out_container:
                isOutAccountSelecting = true;
                showAccountPicker(true);
                break;
            case R.id.account_in_container:
                isOutAccountSelecting = false;
                showAccountPicker(false);
                break;
            case R.id.transfer_type_container:
                EventTracker.trackEvent(this, "add_transfer_cycle", "添加转账-循环周期");
                showCyclePicker();
                break;
            case R.id.transfer_startdate_container:
                datePickTarget = DATE_TARGET_START;
                showStartDatePicker();
                break;
            case R.id.transfer_enddate_container:
                EventTracker.trackEvent(this, "add_transfer_end_date", "添加转账-结束日期");
                datePickTarget = DATE_TARGET_END;
                showEndDatePicker();
                break;
            case R.id.transfer_ok:
                validateAndSave();
                break;
            // iv_record and iv_cycle open the same record screen with false and true respectively.
            // Both are blocked when the screen was opened from the widget.
            case R.id.iv_record:
                if (fromWidget) {
                    showToast("快捷入口无法查看记录哦");
                } else {
                    EventTracker.trackEvent(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                    startActivity(FundTransferRecordActivity.newIntent(this, false));
                }
                break;
            case R.id.iv_cycle:
                if (fromWidget) {
                    showToast("快捷入口无法查看记录哦");
                } else {
                    EventTracker.trackEvent(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                    startActivity(FundTransferRecordActivity.newIntent(this, true));
                }
                break;
            case R.id.delete_transfer_cycle:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A widget launch calls finishAll before the normal back handling runs.
        if (fromWidget) {
            finishAll();
        }
        super.onBackPressed();
    }

    /**
     * Titles the shared dialog for a one-off or a repeating cycle and preselects the current start
     * date before showing it.
     */
    private void showStartDatePicker() {
        if (datePicker == null) {
            datePicker = new YearMonthDayPickerDialog(this, this);
        }
        if (transferCycle.getCycleType() == -1) {
            datePicker.setTitle("转账日期");
        } else {
            datePicker.setTitle("起始日期");
        }
        setPickerDate(transferCycle.getStartDate());
        datePicker.show();
    }

    /**
     * A null date leaves the dialog on whatever date it last showed.
     */
    private void setPickerDate(Date date) {
        if (date != null) {
            Calendar start = Calendar.getInstance();
            start.setTime(date);
            datePicker.setSelectedDate(start.get(Calendar.YEAR)
                    , start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), false);
        }
    }

    /**
     * Reuses the shared dialog for the end date, swapping its close button for a clear button.
     * Clearing sets the model's end date to null and restores the "选填" placeholder. This clear
     * button is the only way on this screen to remove an end date once one is set.
     */
    private void showEndDatePicker() {
        if (datePicker == null) {
            datePicker = new YearMonthDayPickerDialog(this, this);
        }
        datePicker.setTitle("结束日期");
        setPickerDate(transferCycle.getEndDate());
        datePicker.findViewById(R.id.close).setVisibility(View.GONE);
        TextView clear = ((TextView) datePicker.findViewById(R.id.clear));
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferCycle.setEndDate(null);
                ((TextView) ViewFinder.find(rootView, R.id.transfer_end_date)).setText("选填");
                datePicker.dismiss();
            }
        });
        datePicker.show();
    }

    /**
     * Parallel arrays, where the value at index i goes with the label at index i. onItemSelected
     * treats its first argument as one of these values, as updateCycleType shows by passing
     * cycleTypeValues[0]. Value 4 is the monthly option checked in validateAndSave.
     */
    final int[] cycleTypeValues = new int[]
            {-1, 0, 1, 2, 3, 4, 5, 6};
    final String[] cycleTypeLabels = new String[]
            {"仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    private void showCyclePicker() {
        if (cyclePicker == null) {
            cyclePicker = new OptionDialog(this, this, cycleTypeValues, cycleTypeLabels);
        }
        cyclePicker.setTitle("转账周期");
        cyclePicker.show();
    }

    /**
     * Deletion runs only from the positive button; the negative button just closes the dialog.
     */
    private void confirmDelete() {
        new ConfirmDialog(this)
                .setMessage("您确定要删除该条周期转账吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCycle();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * On success it posts TransferChangedEvent(2), then opens the record list with true and closes
     * this screen. Add posts 0 and update posts 1. On failure the screen stays open and a toast is
     * shown.
     */
    private void deleteCycle() {
        addDisposable(DataManager.getInstance().getTransferService()
                .deleteTransferCycle(this, transferCycle)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToast("删除成功");
                        JZApp.getEBus().post(new TransferChangedEvent(2));
                        Intent intent =
                                FundTransferRecordActivity.newIntent(getContext(), true);
                        startActivity(intent);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("deleteTransferCycle failed->", throwable);
                    }
                }));
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure: amount, fee against
     * amount, then both accounts and their fund ids. Money, fee and memo are written into the
     * model before the account checks, so a later failure still leaves them updated.
     */
    private void validateAndSave() {
        EditText transferMoney = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText transferFee = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        EditText transferMemo = (EditText) ViewFinder.find(rootView, R.id.transfer_memo);
        String money = transferMoney.getText().toString();
        String memo = transferMemo.getText().toString();
        // An empty amount, or one that parses to zero, is flagged on the field itself rather than
        // with a toast.
        if (TextUtils.isEmpty(money) || AppUtils.parseAmountOrZero(money) == 0) {
            transferMoney.setError("请输入转账金额");
            return;
        }
        if (transferFee.length() > 0) {
            transferCycle.setPoundage(AppUtils.parseAmountOrZero(transferFee.getText().toString()));
        } else {
            transferCycle.setPoundage(0);
        }
        transferCycle.setMoney(AppUtils.parseAmountOrZero(money));
        // The amount must be strictly greater than the fee. For example, an amount of 5 with a fee
        // of 5 is rejected, while 5 with a fee of 4.99 passes.
        if (transferCycle.getMoney() <= transferCycle.getPoundage()) {
            showToast("转账金额不可少于手续费金额！");
            return;
        }
        transferCycle.setMemo(TextUtils.isEmpty(memo) ? "" : memo);
        if (transferCycle.getOutAccount() == null) {
            showToast("请选择转出账户");
            return;
        }
        if (transferCycle.getInAccount() == null) {
            showToast("请选择转入账户");
            return;
        }
        // Two accounts with the same fund id count as the same account, even when they are
        // different objects.
        if (transferCycle.getOutAccount().getFundId()
                .equals(transferCycle.getInAccount().getFundId())) {
            showToast("不可向同账户转账");
            return;
        }
        // 每月周期且起始日为29~31号时先提示
        if (transferCycle.getCycleType() == 4) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(transferCycle.getStartDate());
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            // For monthly cycles starting on day 29, 30 or 31, saving continues only after the
            // user confirms the dialog.
            if (day == 29 || day == 30 || day == 31) {
                new ConfirmDialog(this)
                        .setMessage(String.format("每月不一定都有%s号哦，没有的月份将自动跳过不生成该转账记录哦！", day))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkAccountsThenSave();
                            }
                        }).show();
            } else {
                checkAccountsThenSave();
            }
        } else {
            checkAccountsThenSave();
        }
    }

    /**
     * Sends the save to add or update by mode, with the progress indicator shown.
     */
    private void saveByMode() {
        showProgress();
        if (!isEditMode) {
            saveNewTransfer();
        } else {
            updateTransfer();
        }
    }

    /**
     * Makes progress non-cancelable, so the user cannot dismiss it while the lookup or save runs.
     * In edit mode it looks up both stored accounts by fund id, zipped into one pair. It saves
     * only when both still exist, reporting a missing out account first. Add mode goes straight to
     * saving.
     */
    private void checkAccountsThenSave() {
        setProgressCancelable(false);
        showProgress();
        if (isEditMode) {
            String userId = JZApp.getCurrentUser().getUserId();
            final FundAccount outAccount = transferCycle.getOutAccount();
            final FundAccount inAccount = transferCycle.getInAccount();
            FundAccountService service = DataManager.getInstance().getFundAccountService();
            addDisposable(service.getFundAccountById(this, userId, outAccount.getFundId())
                    .zipWith(service.getFundAccountById(this, userId, inAccount.getFundId()),
                            new BiFunction<Optional<FundAccount>, Optional<FundAccount>,
                                    Pair<FundAccount, FundAccount>>() {
                                @Override
                                public Pair<FundAccount, FundAccount>
                                apply(Optional<FundAccount> foundOut, Optional<FundAccount> foundIn) {
                                    return Pair.create(foundOut.orNull(), foundIn.orNull());
                                }
                            })
                    .subscribe(new Consumer<Pair<FundAccount, FundAccount>>() {
                        @Override
                        public void accept(Pair<FundAccount, FundAccount> pair) throws Exception {
                            dismissProgress();
                            // orNull turns a missing account into null in the pair, which selects
                            // the matching message here.
                            if (pair.first == null) {
                                showToast(outAccount.getAccountName() + "账户已删除，请重新选择账户");
                            } else if (pair.second == null) {
                                showToast(inAccount.getAccountName() + "账户已删除，请重新选择账户");
                            } else {
                                saveByMode();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("getFundAccountById failed->", throwable);
                            showToast("账户不存在");
                            dismissProgress();
                        }
                    }));
        } else {
            saveByMode();
        }
    }

    /**
     * A positive result counts as success. A one-off transfer then returns to MainActivity, with
     * the fund fragment named in the extra. A repeating one opens the record list. A widget launch
     * then calls finishAll; otherwise only this screen finishes.
     */
    private void saveNewTransfer() {
        addDisposable(DataManager.getInstance().getTransferService()
                .addTransferCycle(this, transferCycle)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("添加转账成功");
                            JZApp.getEBus().post(new TransferChangedEvent(0));
                            //单次转账
                            if (transferCycle.getCycleType() == -1) {
                                Intent intent = new Intent(AddFundTransferActivity.this, MainActivity.class);
                                intent.putExtra("fragment", FundFragment.class.getName());
                                startActivity(intent);
                                if (fromWidget) {
                                    finishAll();
                                } else {
                                    finish();
                                }
                            } else {
                                Intent intent =
                                        FundTransferRecordActivity.newIntent(getContext(),
                                        true);
                                startActivity(intent);
                                if (fromWidget) {
                                    finishAll();
                                } else {
                                    finish();
                                }
                            }
                        }

                        // Runs for any result, including 0. Unregistered users go to
                        // BookSyncCounter, and registered users get a delayed sync.
                        User user = JZApp.getCurrentUser();
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            BookSyncCounter.onUnregisteredUser(getContext(), user);
                        } else {
                            JZApp.doDelaySync();
                        }

                        dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("addTransferCycle failed->", throwable);
                        showToast("添加转账失败");
                        dismissProgress();
                    }
                }));
    }

    /**
     * Saves the edited cycle, passing false as the third argument. A positive result posts
     * TransferChangedEvent(1), opens the record list, schedules a delayed sync and finishes. A
     * result of 0 only dismisses the progress indicator.
     */
    private void updateTransfer() {
        addDisposable(DataManager.getInstance().getTransferService()
                .updateTransferCycle(this, transferCycle, false)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("修改成功");
                            JZApp.getEBus().post(new TransferChangedEvent(1));
                            Intent intent = FundTransferRecordActivity.newIntent(getContext(), true);
                            startActivity(intent);
                            JZApp.doDelaySync();
                            finish();
                        }
                        dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("updateTransferCycle failed->", throwable);
                        showToast("修改失败");
                        dismissProgress();
                    }
                }));
    }

    /**
     * Preselects the account currently stored for the requested side, so the dialog opens on it.
     */
    private void showAccountPicker(boolean isOut) {
        if (isOut) {
            accountPicker.selectFundAccount(transferCycle.getOutAccount());
        } else {
            accountPicker.selectFundAccount(transferCycle.getInAccount());
        }
        accountPicker.show();
    }

    @Override
    public void onFundAccountSelected(FundAccount account) {
        // A null selection changes nothing. Choosing an out account also refetches the balance, so
        // the balance label and remainingBalance follow the new account.
        if (account != null) {
            TextView textView;
            JZImageView jzImageView;

            if (isOutAccountSelecting) {
                textView = (TextView) ViewFinder.find(rootView, R.id.account_out_name);
                jzImageView = (JZImageView) ViewFinder.find(rootView, R.id.account_out_icon);
                transferCycle.setOutAccount(account);
                loadOutAccountBalance();
            } else {
                textView = (TextView) ViewFinder.find(rootView, R.id.account_in_name);
                jzImageView = (JZImageView) ViewFinder.find(rootView, R.id.account_in_icon);
                transferCycle.setInAccount(account);
            }
            textView.setText(account.getAccountName());
            jzImageView.setImageName(account.getColorIcon());
        }
    }

    /**
     * Both the picked day and today are cleared to midnight, so comparisons are by whole days. The
     * month value is zero-based, as Calendar.MONTH is, matching initDefaultDate's call. On a
     * rejected date a toast is shown, and neither the label nor the model changes.
     */
    @Override
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        DateUtils.clearTime(calendar);

        Calendar now = Calendar.getInstance();
        DateUtils.clearTime(now);

        if (datePickTarget == DATE_TARGET_START) {
            // A one-off date may be today or earlier. A repeating start must be today or later and
            // not after any end date. For example, yesterday is rejected for a repeating cycle,
            // while today passes because both sides are midnight.
            if (transferCycle.getCycleType() == -1) {
                if (calendar.getTime().after(now.getTime())) {
                    showToast("转账日期不可大于当前日期");
                    return;
                }
            } else {
                //非单次转账开始日期不可早于当前日期
                if (calendar.getTime().before(now.getTime())) {
                    showToast("不支持历史日期的周期转账");
                    return;
                }
                if (transferCycle.getEndDate() != null &&
                        calendar.getTime().after(transferCycle.getEndDate())) {
                    showToast("起始日期不可大于结束日期");
                    return;
                }
            }
            TextView textView = (TextView) ViewFinder.find(rootView, R.id.transfer_start_date);
            textView.setText(dateFormat.format(calendar.getTime()));
            transferCycle.setStartDate(calendar.getTime());
        }
        // An end date is accepted only when a start date exists. It must also be neither before
        // the start nor before today; without a start date, the pick is ignored.
        if (datePickTarget == DATE_TARGET_END) {
            if (transferCycle.getStartDate() != null) {
                if (calendar.getTime().before(transferCycle.getStartDate())) {
                    showToast("结束日期不可小于起始日期");
                    return;
                } else if (calendar.getTime().before(now.getTime())) {
                    showToast("结束日期不可小于当前时间");
                    return;
                }
                TextView textView = (TextView) ViewFinder.find(rootView, R.id.transfer_end_date);
                textView.setText(dateFormat.format(calendar.getTime()));
                transferCycle.setEndDate(calendar.getTime());
            }
        }
    }

    @Override
    public void onItemSelected(int position, String text) {
        // Writes the label, switches the date row between one-off and start-date wording, and
        // stores the value as the cycle type. Value -1 hides the end-date row. Any end date
        // already stored in the model is left as it was.
        TextView view = (TextView) (ViewFinder.find(rootView, R.id.transfer_type));
        view.setText(text);
        if (position == -1) {
            ViewFinder.find(rootView, R.id.transfer_enddate_container)
                    .setVisibility(View.GONE);
            ((TextView) (ViewFinder.find(rootView, R.id.date_type))).setText("转账日期");
        } else {
            ViewFinder.find(rootView, R.id.transfer_enddate_container)
                    .setVisibility(View.VISIBLE);
            ((TextView) (ViewFinder.find(rootView, R.id.date_type))).setText("起始日期");
        }
        transferCycle.setCycleType(position);
    }

}
