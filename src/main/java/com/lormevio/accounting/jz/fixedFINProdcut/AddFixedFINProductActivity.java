/*
 * Drives a form that creates, re-adds or edits one fixed-income finance product and saves it
 * through the finance product service. onCreate reads the intent to choose a mode. In edit mode
 * the form is filled from the passed product, its key fields are snapshotted, and its related
 * charges are loaded. In add mode the form is seeded from a previous product, starts fresh with
 * defaults, or first creates or reveals a child fund account. Every text watcher, type button,
 * picker callback and switch writes into the shared `product` field and refreshes the previews.
 * saveProduct validates the form, computes the end date, then creates or updates, and notifyResult
 * posts an event and closes the screen.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.SingleChoiceDialog;
import com.lormevio.accounting.dialog.YearMonthDayPickerDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 新增修改固收理财
 */

public class AddFixedFINProductActivity extends BaseActivity implements View.OnClickListener, SingleChoiceDialog.OnChoiceSelectedListener, YearMonthDayPickerDialog.OnDateSelectListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * Request code used when opening AddRemindActivity; onActivityResult matches on it both for a
     * confirmed result and for a cancelled one.
     */
    public static final int REQUEST_REMIND = 17;

    /**
     * Intent extra keys written by the newIntent factories and read back in readIntent and
     * onCreate. PARAM_ADD_AGAIN switches readIntent into copying the passed product into a
     * brand-new one.
     */
    public static final String PARAM_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    public static final String PARAM_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String PARAM_ADD_AGAIN = "PARAM_ADD_AGAIN";

    /**
     * Passed to notifyResult and carried in FixedProductEvent. Deletion reuses ACTION_MODIFY + 1,
     * which is 2, and notifyResult maps 2 to the delete toast.
     */
    public static final int ACTION_ADD = 0;
    public static final int ACTION_MODIFY = 1;

    /**
     * Set as view tags on the five EditTexts in bindInputFields, so the single watcher in
     * watchInput can tell which field changed. Money, rate and time get decimal limiting; name and
     * memo get length limits.
     */
    public static final String TAG_NAME = "TAG_NAME";
    public static final String TAG_MONEY = "TAG_MONEY";
    public static final String TAG_RATE = "TAG_RATE";
    public static final String TAG_TIME = "TAG_TIME";
    public static final String TAG_MEMO = "TAG_MEMO";

    /**
     * Non-null only in add mode, because readIntent sets editMode only when this is null and a
     * product is given. It decides the isSubAccount path in onCreate, initNewProduct and
     * notifyResult.
     */
    private FundAccount fundAccount;
    /**
     * The working model that every form handler writes into. In edit mode it is the parcel from
     * the intent. Otherwise it is a new product with a random UUID id, built by initNewProduct or
     * readIntent.
     */
    private FixedFinanceProduct product;

    private EditText nameInput;
    private EditText moneyInput;
    private EditText rateInput;
    private EditText timeInput;
    private EditText memoInput;

    //编辑前的副本，用于判断关键字段是否被修改
    private FixedFinanceProduct originalProduct;

    /**
     * Tells onDateSelected which date it is setting: 0 is the send date and 1 is the start date.
     * Each caller must set it before calling onDateSelected or showDatePicker, because the picker
     * callback carries no other hint.
     */
    private int datePickerTarget = 0;
    private boolean editMode;
    /**
     * Dialogs are created lazily on first use and then reused. The fund dialog may also be created
     * first by loadFundAccounts, because its result callback fills it.
     */
    private FundAccountDialog fundAccountDialog;
    private YearMonthDayPickerDialog dateDialog;
    private SingleChoiceDialog interestTypeDialog;
    private View rootView;
    private boolean ignoreTimeSwitch;
    private boolean saveRequested = false;
    /**
     * Charges tied to the edited product, loaded asynchronously by loadChangedCharges. The field
     * stays null in add mode, until the load finishes, or if the load fails; saveProduct and
     * onDateSelected skip their charge checks while it is null.
     */
    private List<UserCharge> charges;

    /**
     * Opens the form without the add-again flag. Passing a fund account means adding under that
     * account. Passing only a product, with a null account, makes readIntent enter edit mode.
     */
    public static Intent newIntent(Context context, FundAccount fundAccount, FixedFinanceProduct product) {
        Intent intent = new Intent(context, AddFixedFINProductActivity.class);
        intent.putExtra(PARAM_FUND_ACCOUNT, fundAccount);
        intent.putExtra(PARAM_FIN_PRODUCT, product);
        return intent;
    }

    /**
     * Add-again variant. When addAgain is true, readIntent builds a new product from the passed
     * one, so the product must be non-null, since its user id and name are read without a check.
     */
    public static Intent newIntent(Context context, FundAccount fundAccount, FixedFinanceProduct product, boolean addAgain) {
        Intent intent = new Intent(context, AddFixedFINProductActivity.class);
        intent.putExtra(PARAM_FUND_ACCOUNT, fundAccount);
        intent.putExtra(PARAM_FIN_PRODUCT, product);
        intent.putExtra(PARAM_ADD_AGAIN, addAgain);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readIntent has to run before bindViews, because bindViews reads editMode to set the
        // title, show the delete button and lock the time switch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_add);

        readIntent(getIntent());
        bindViews();

        if (!editMode) {
            // Whenever the account qualifies under isSubAccount, the child-account setup runs
            // whether or not the add-again flag is set.
            if (isSubAccount(fundAccount)) {
                checkAndBindFund();
            } else {
                if (getIntent().getBooleanExtra(PARAM_ADD_AGAIN, false))
                    fillFormFromProduct();
                else
                    initNewProduct();
            }
        } else {
            // The snapshot is taken before fillFromExisting, because the fill routes through
            // onDateSelected, updateTypeButtons and onChoiceSelected, which all write back into
            // product. onChoiceSelected, for example, stores any non-zero interest type as 1.
            backupProduct();
            fillFromExisting();
            // The stored target account is preselected in the fund dialog unless visibleAccount
            // hides it. With null, loadFundAccounts falls back to the first account.
            loadFundAccounts(visibleAccount(product.getTargetFund()));
            // Started after fillFromExisting, so charges is still null while the form is being
            // filled, and the date checks against charges do not fire during the fill.
            loadChangedCharges();
        }

        // Listens on the app-wide event bus while the screen is open. An AccountChangedEvent
        // reloads the fund account list and preselects the account carried by the event.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        if (tag instanceof AccountChangedEvent) {
                            loadFundAccounts(((AccountChangedEvent) tag).account);
                        }
                    }
                }));
    }

    /**
     * Returns null for a missing account or one whose operation type is 2, so such a target is not
     * preselected and loadFundAccounts picks the first account instead.
     */
    private FundAccount visibleAccount(FundAccount account) {
        return account == null || account.getOperationType() == 2 ? null : account;
    }

    /**
     * Copies only the eight fields that confirmModify compares. Name, memo, target fund and remind
     * are left out, so edits to those save without the confirmation dialog. The copy gets its own
     * random id and is never saved.
     */
    private void backupProduct() {
        originalProduct = new FixedFinanceProduct(UUID.randomUUID().toString());
        originalProduct.setMoney(product.getMoney());
        originalProduct.setSendDate(product.getSendDate());
        originalProduct.setStartDate(product.getStartDate());
        originalProduct.setRate(product.getRate());
        originalProduct.setRateType(product.getRateType());
        originalProduct.setTime(product.getTime());
        originalProduct.setTimeType(product.getTimeType());
        originalProduct.setInterestType(product.getInterestType());
    }

    /**
     * For a plain account the given account becomes thisFund, and the defaults are applied at
     * once. Otherwise the child account under fundAccount is looked up and becomes thisFund. If it
     * is absent, only a toast appears and no defaults are applied; if the lookup fails, the screen
     * closes. checkAndBindFund also calls this method after it saves that child account.
     */
    private void initNewProduct() {
        product = new FixedFinanceProduct(UUID.randomUUID().toString());
        product.setUserId(JZApp.getCurrentUserId());
        if (!isSubAccount(fundAccount)) {
            product.setThisFund(fundAccount);
            applyDefaults();
        } else {
            addDisposable(DataManager.getInstance().getFundAccountService().getFundAccountByParentId(asContext(), JZApp.getCurrentUserId(), fundAccount.getFundId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object tag) throws Exception {
                            onFundAccountLoaded((Optional<FundAccount>) tag);
                        }

                        public void onFundAccountLoaded(Optional<FundAccount> tag) {
                            if (tag.isPresent()) {
                                product.setThisFund(tag.get());
                                applyDefaults();
                            } else showToast("读取失败！");
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object tag) throws Exception {
                            onError((Throwable) tag);
                        }

                        public void onError(Throwable throwable) {
                            showToast("读取失败");
                            logger.d("getFundAccountByParentId->", throwable);
                            finish();
                        }
                    }));
        }
    }

    /**
     * Used on the add-again path, where readIntent has already built product. Name, rate, term and
     * the two type rows come from the copy. Money and memo stay blank and both dates are reset to
     * today. The rate is stored as a fraction, so 0.035 is shown as 3.5 multiplied through
     * AppUtils.formatMoney.
     */
    private void fillFormFromProduct() {
        nameInput.setText(product.getName());
        nameInput.setSelection(nameInput.length());
        rateInput.setText(AppUtils.formatMoney(product.getRate() * 100));
        updateTypeButtons(0, product.getRateType());

        timeInput.setText(String.valueOf(product.getTime()));
        updateTypeButtons(1, product.getTimeType());
        ((Switch) ViewFinder.find(rootView, R.id.time_switch)).setChecked(product.getTime() != 0);

        // Checking the time switch above fires its listener, which shows the term row and
        // refreshes the preview. The target account from the copied product is then preselected
        // once the list loads.
        loadFundAccounts(product.getTargetFund());
        setTodayDates();
        // Runs last so that the interest-type label is chosen with the switch and term already
        // set, since hasValidTerm reads both.
        onChoiceSelected(product.getInterestType());
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // The immersive status bar is used only above API level 19, even when the base class
        // allows it.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > 19;
    }

    /**
     * Wires the views once. The toolbar is padded by the status bar height when the status bar is
     * immersive, so the toolbar content sits below the status bar. In edit mode the time switch is
     * made unclickable; tapping its surrounding layout instead reaches onClick, which only shows a
     * toast.
     */
    private void bindViews() {
        rootView = findViewById(R.id.root_view);

        Toolbar toolbar = (Toolbar) ViewFinder.find(rootView, R.id.toolbar);
        if (useImmersiveStatusBar())
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        setSupportActionBar(toolbar);
        setTitle(editMode ? "编辑固收理财" : "添加固收理财");

        bindInputFields();
        Switch timeSwitch = (Switch) ViewFinder.find(rootView, R.id.time_switch);
        timeSwitch.setClickable(!editMode);
        // A change to the time switch shows or hides the term row, and re-runs onChoiceSelected,
        // because without a valid term the label becomes fixed text instead of an array entry.
        timeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewFinder.find(rootView, R.id.time_layout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                updateInterestPreview();
                onChoiceSelected(product.getInterestType());
            }
        });
        ((Switch) ViewFinder.find(rootView, R.id.remind_switch))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Turning the remind switch on with no remind yet opens the remind editor.
                        // With an existing remind, the switch only flips its state between 1 and 0
                        // and keeps the remind object on the product.
                        Remind remind = product.getRemind();
                        if (checked) {
                            if (remind == null) {
                                openRemindEditor();
                            } else remind.setState(1);
                        } else if (remind != null) remind.setState(0);
                    }
                });

        // Deleting is offered only when editing a saved product.
        ViewFinder.find(rootView, R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);

        ViewFinder.find(rootView, R.id.rate_year).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.rate_month).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.rate_day).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.time_year).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.time_month).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.time_day).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.save).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.container_send_date).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.container_start_date).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.container_interest_type).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.container_remind).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.time_switch_layout).setOnClickListener(this);
    }

    /**
     * loadFundAccounts(null) makes the fund dialog select the first account once the list arrives.
     * The defaults are: both dates today, rate per year (2), term in days (0), and interest-type
     * choice 1.
     */
    private void applyDefaults() {
        loadFundAccounts(null);
        setTodayDates();
        setDefaultRate();
        setDefaultTimeType();
        setDefaultInterestType();
    }

    /**
     * The send date is set before the start date because the start-date branch of onDateSelected
     * reads the send date. The start date and its label are then written directly as well, so they
     * hold today even if the validated call refused. datePickerTarget is left at 1.
     */
    private void setTodayDates() {
        //产生时间和起息时间默认为今天
        Calendar calendar = DateUtils.getCurrentCalendar();
        datePickerTarget = 0;
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerTarget = 1;
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        product.setStartDate(calendar.getTime());
        TextView startDate = (TextView) ViewFinder.find(rootView, R.id.date_start);
        startDate.setText(DateUtils.formatDate(calendar.getTime()));
    }

    /**
     * Type values are shared by the rate and term rows: 2 is year (left button), 1 is month
     * (middle) and 0 is day (right). updateTypeButtons stores the value into product and repaints
     * the row.
     */
    private void setDefaultRate() {
        product.setRateType(2); //1、默认收益率是按照年
        updateTypeButtons(0, 2);
    }

    private void setDefaultTimeType() {
        product.setTimeType(0); //2、默认期限是按照天
        updateTypeButtons(1, 0);
    }

    /**
     * Choice 1 maps to interest type 1 in onChoiceSelected. The label comes from array index 1, or
     * the fixed text when there is no valid term.
     */
    private void setDefaultInterestType() {
        onChoiceSelected(1);
    }

    /**
     * The fields and tags arrays are parallel: the field at index i gets the tag at index i, and
     * each field gets its own watcher.
     */
    private void bindInputFields() {
        nameInput = (EditText) ViewFinder.find(rootView, R.id.name);
        moneyInput = (EditText) ViewFinder.find(rootView, R.id.money);
        rateInput = (EditText) ViewFinder.find(rootView, R.id.rate);
        timeInput = (EditText) ViewFinder.find(rootView, R.id.time);
        memoInput = (EditText) ViewFinder.find(rootView, R.id.memo);

        EditText[] inputFields = {nameInput, moneyInput, rateInput, timeInput, memoInput};
        String[] tags = {TAG_NAME, TAG_MONEY, TAG_RATE, TAG_TIME, TAG_MEMO};
        for (int i = 0; i < tags.length; i++) {
            EditText editText = inputFields[i];
            editText.setTag(tags[i]);
            watchInput(editText);
        }
    }

    /**
     * Attaches one watcher per field. The work is done in onTextChanged, where s already holds the
     * new text and start is where the edit began.
     */
    private void watchInput(final EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Money, rate and time are limited to two decimals by AppUtils.limitDecimalInput
                // before any value is read.
                if (input.getTag().equals(TAG_MONEY) || input.getTag().equals(TAG_RATE) || input.getTag().equals(TAG_TIME)) {
                    AppUtils.limitDecimalInput(input, s, 2);
                    // A rate of 100 or more is refused by cutting the text back to what stood
                    // before the edit start. For example, typing 9 after "99" gives "999", start
                    // is 2, and the field reverts to "99". Any text after the cursor is dropped as
                    // well.
                    if (input.getTag().equals(TAG_RATE) && input.length() > 0 && AppUtils.parseAmountOrZero(input.getText().toString()) >= 100.0){
                        showToast("收益率不能超过100%哦");
                        // setText re-enters this watcher with the shorter text. That now passes
                        // the check and takes the else branch, which refreshes the previews.
                        input.setText(s.subSequence(0, start));
                        input.setSelection(input.length());
                    }else{
                        // The daily interest line depends only on money, rate and rate type, so
                        // term edits do not refresh it.
                        if (input.getTag().equals(TAG_MONEY) || input.getTag().equals(TAG_RATE))
                            updateEverydayInterest();
                        if (input.getTag().equals(TAG_TIME)){
                            updateEndDateHint();
                            // Re-applying the interest type makes the label follow hasValidTerm.
                            // Clearing the term, for example, switches the label to the fixed
                            // no-term text.
                            onChoiceSelected(product.getInterestType());
                        }
                        updateInterestPreview();
                    }
                } else {
                    // Name and memo get only length limits: 20 and 100 characters. Pasting 25
                    // characters into the name keeps the first 20. The setText call re-enters the
                    // watcher, and the new length passes.
                    String message = input.getTag().equals(TAG_NAME) ? "名称不能超过20个字" : "备注不能超过100个字";
                    int limit = input.getTag().equals(TAG_NAME) ? 20 : 100;
                    if (s.length() > limit) {
                        showToast(message);
                        input.setText(s.subSequence(0, limit));
                        input.setSelection(input.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Fills every control from the saved product. The steps route through the same handlers the
     * user triggers, so product and labels stay consistent. Send date comes before start date
     * because the start-date check reads the send date.
     */
    private void fillFromExisting() {
        //1、填写名称
        nameInput.setText(product.getName());
        nameInput.setSelection(nameInput.length());

        //2、填写金额
        moneyInput.setText(AppUtils.formatMoney(product.getMoney()));

        //3、目标账户
        onFundAccountSelected(product.getTargetFund());

        //4、产生时间和起息时间
        Calendar calendar = Calendar.getInstance();
        // At this point charges is still null, because loadChangedCharges starts only after this
        // method, so the charge-date check in onDateSelected is skipped for both dates.
        datePickerTarget = 0;
        calendar.setTime(product.getSendDate());
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerTarget = 1;
        calendar.setTime(product.getStartDate());
        onDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        //5、利率
        rateInput.setText(AppUtils.formatMoney(product.getRate() * 100));
        updateTypeButtons(0, product.getRateType());

        //6、期限
        timeInput.setText(String.valueOf(product.getTime()));
        updateTypeButtons(1, product.getTimeType());
        // Checking the switch fires its listener, which shows or hides the term row to match a
        // saved term, with zero meaning no term.
        Switch timeSwitch = (Switch) ViewFinder.find(rootView, R.id.time_switch);
        ignoreTimeSwitch = true;
        timeSwitch.setChecked(product.getTime() != 0);
        ignoreTimeSwitch = false;

        //7、派息方式
        onChoiceSelected(product.getInterestType());

        //8、提醒
        Remind remind = resolveRemind();

        // Only a remind in state 1 turns the switch on and shows its start date. A remind in any
        // other state, or none, shows the switch off and an empty date.
        Switch remindSwitch = (Switch) ViewFinder.find(rootView, R.id.remind_switch);
        TextView remindDate = (TextView) ViewFinder.find(rootView, R.id.remind_date);
        if (remind != null && remind.getState() == 1) {
            remindSwitch.setChecked(true, false);
            remindDate.setText(DateUtils.formatDate(remind.getStartDate()));
        } else {
            remindSwitch.setChecked(false, false);
            remindDate.setText("");
        }

        //9、备注
        memoInput.setText(product.getMemo());
    }

    /**
     * A remind whose operation type is 2 is removed from the product. The form then treats it as
     * absent, and openRemindEditor builds a new one.
     */
    private Remind resolveRemind() {
        Remind remind = product.getRemind();
        if (remind != null && remind.getOperationType() == 2) {
            product.setRemind(null);
        }
        return product.getRemind();
    }

    /**
     * Fetches the charges attached to this product into the charges field. On failure only a toast
     * appears and the field stays null, so the later charge checks are skipped.
     */
    private void loadChangedCharges() {
        addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                .getInterestCharges(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onChargesLoaded((List<UserCharge>) tag);
                    }

                    public void onChargesLoaded(List<UserCharge> tag) throws Exception {
                        charges = tag;
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onError((Throwable) tag);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        logger.d("getFfpChangedCharges->", throwable);
                    }
                }));
    }


    /**
     * Loads all fund accounts for the current user into the fund dialog, creating the dialog if
     * needed because the callback fills it. If the dialog has no selection afterwards, it is told
     * to select the first account, but only when no account was requested and the list is
     * non-empty. Otherwise it is told to select null.
     */
    private void loadFundAccounts(final FundAccount selected) {
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onFundAccountsLoaded((List<FundAccount>) tag);
                    }

                    public void onFundAccountsLoaded(List<FundAccount> tag) {
                        fundAccountDialog.setFundAccounts(tag, selected);
                        if (fundAccountDialog.getSelectedAccount() == null) {
                            fundAccountDialog.selectFundAccount(selected == null && tag.size() > 0 ? tag.get(0) : null);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onError((Throwable) tag);
                    }

                    public void onError(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Makes sure a child account exists under the given account before the product is built. If
     * the lookup finds none, one is made by buildIncomeAccount and saved with the flag false. If
     * one exists, it is marked displayed and saved with the flag true.
     */
    private void checkAndBindFund() {

        final Context context = asContext();
        final User user = JZApp.getCurrentUser();
        final FundAccount fund = fundAccount;
        final FundAccountService fundAccountService = DataManager.getInstance().getFundAccountService();

        addDisposable(fundAccountService.getFundAccountByParentId(context, user.getUserId(), fund.getFundId())
                .toObservable()
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object tag) throws Exception {
                        return saveFund((Optional<FundAccount>) tag);
                    }

                    public Observable<Integer> saveFund(Optional<FundAccount> tag) {
                        Observable<Integer> countSingle;
                        if (!tag.isPresent()) {
                            countSingle = fundAccountService
                                    .saveFundAccount(context, buildIncomeAccount(fund), false)
                                    .toObservable();
                        } else {
                            tag.get().setIsDisplay(1);
                            countSingle = fundAccountService
                                    .saveFundAccount(context, tag.get(), true)
                                    .toObservable();
                        }
                        return countSingle;
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onCountSaved((Integer) tag);
                    }

                    public void onCountSaved(Integer tag) {
                        // Only a positive saved count continues into initNewProduct, which looks
                        // the child account up again and sets it as thisFund. A zero count leaves
                        // the form as it is.
                        if (tag > 0) {
                            initNewProduct();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onError((Throwable) tag);
                    }

                    // Any failure in the lookup or the save ends the screen after a toast.
                    public void onError(Throwable throwable) {
                        showToast("读取失败");
                        logger.d("checkNewOrSetThisFund failed->", throwable);
                        finish();
                    }
                }));
    }

    /**
     * Without the add-again flag, edit mode means a product was passed without a fund account.
     * With the flag, a new product gets a fresh id and copies the user, both funds, rate, term and
     * interest settings from the old one. Money, dates, memo and remind are not copied. The name
     * gets today's date appended in the form yyyy.MM.dd.
     */
    private void readIntent(Intent intent) {
        if (!intent.getBooleanExtra(PARAM_ADD_AGAIN, false)) {
            fundAccount = intent.getParcelableExtra(PARAM_FUND_ACCOUNT);
            product = intent.getParcelableExtra(PARAM_FIN_PRODUCT);
            editMode = fundAccount == null && product != null;
        } else {
            fundAccount = intent.getParcelableExtra(PARAM_FUND_ACCOUNT);
            FixedFinanceProduct oldProduct = intent.getParcelableExtra(PARAM_FIN_PRODUCT);
            product = new FixedFinanceProduct(UUID.randomUUID().toString());
            product.setUserId(oldProduct.getUserId());
            product.setThisFund(oldProduct.getThisFund());
            product.setTargetFund(oldProduct.getTargetFund());
            product.setName(oldProduct.getName().concat(DateUtils.formatDate(new Date(), "yyyy.MM.dd")));
            product.setRate(oldProduct.getRate());
            product.setRateType(oldProduct.getRateType());
            product.setTime(oldProduct.getTime());
            product.setTimeType(oldProduct.getTimeType());
            product.setInterestType(oldProduct.getInterestType());
            editMode = false;
        }
    }

    /**
     * True for a non-null account whose parent's fund id is not "17". The parent must be non-null,
     * because its id is read without a check.
     */
    private boolean isSubAccount(FundAccount fundAccount) {
        return fundAccount != null && !fundAccount.getParent().getFundId().equals("17");
    }

    /**
     * Builds the child account saved by checkAndBindFund. It belongs to the current user, sits
     * under the given parent, is shown, has order 6 and type "0", and has a fixed name, icons and
     * colors.
     */
    private FundAccount buildIncomeAccount(FundAccount parent) {
        FundAccount fundAccount = new FundAccount(UUID.randomUUID().toString());
        fundAccount.setAccountName("固定收益理财");
        fundAccount.setIcon("ft_gushou");
        fundAccount.setColorIcon("color_ft_gushou");
        fundAccount.setParent(parent);
        fundAccount.setUserId(JZApp.getCurrentUser().getUserId());
        fundAccount.setColor("#4ea2ff");
        fundAccount.setOrder(6);
        fundAccount.setIsDisplay(1);
        fundAccount.setStartColor("#4ea2ff");
        fundAccount.setEndColor("#84befd");
        fundAccount.setType("0");
        return fundAccount;
    }

    /**
     * Single click handler for the form. Rate buttons store 2, 1 or 0 and refresh the daily
     * interest and the preview. Term buttons store the same values and refresh the end-date hint
     * and the preview. Date rows set datePickerTarget before opening the picker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In add mode a tap here does nothing, because the switch itself toggles. In edit
            // mode, where the switch is not clickable, the toast depends on the saved term: zero
            // gives one message, any other term the other.
            case R.id.time_switch_layout: {
                if (editMode) {
                    if (product.getTime() == 0) {
                        showToast("保存为活期后，不可更改期限开关为定期");
                    } else showToast("保存为定期后，不可更改期限开关为活期");
                }
            }
            break;
            case R.id.container_remind: openRemindEditor(); break;
            case R.id.rate_year:
                updateTypeButtons(0, 2);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.rate_month:
                updateTypeButtons(0, 1);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.rate_day:
                updateTypeButtons(0, 0);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.time_year:
                updateTypeButtons(1, 2);
                updateEndDateHint();
                updateInterestPreview();
                break;
            case R.id.time_month:
                updateTypeButtons(1, 1);
                updateEndDateHint();
                updateInterestPreview();
                break;
            case R.id.time_day:
                updateTypeButtons(1, 0);
                updateEndDateHint();
                updateInterestPreview();
                break;
            case R.id.container_target_account: showFundPicker(); break;
            case R.id.container_send_date:
                datePickerTarget = 0;
                showDatePicker();
                break;
            case R.id.container_start_date:
                datePickerTarget = 1;
                showDatePicker();
                break;
            case R.id.container_interest_type:
                // The interest-type picker is blocked while hasValidTerm is false, because a
                // product without a term has only one payout mode.
                if (!hasValidTerm()) {
                    showToast("无期限的理财只有一种派息方式哦");
                    break;
                }
                showInterestTypePicker();
                break;
            case R.id.save: saveProduct(); break;
            case R.id.delete: confirmDelete(); break;
        }
    }

    /**
     * Validates in a fixed order: name, money, rate, then term when the switch is on. The first
     * failure shows a toast and returns before anything is written to product. Types and dates are
     * already in product, because their handlers store them at once.
     */
    private void saveProduct() {
        String name = nameInput.getText().toString().trim();
        String money = moneyInput.getText().toString().trim();
        String rate = rateInput.getText().toString().trim();
        String time = timeInput.getText().toString().trim();
        String memo = memoInput.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            showToast(String.format("%s不能为空哦", "投资名称"));
            return;
        }

        if (TextUtils.isEmpty(money)) {
            showToast(String.format("%s不能为空哦", "投资本金"));
            return;
        }

        // parseAmountOrZero turns unparsable text into 0, so such input gets the "cannot be zero"
        // message instead of an exception.
        double investedMoney = AppUtils.parseAmountOrZero(money);
        if (investedMoney == 0) {
            showToast(String.format("%s不能为零哦", "投资本金"));
            return;
        }

        if (TextUtils.isEmpty(rate)) {
            showToast(String.format("%s不能为空哦", "利率"));
            return;
        }

        // The field holds a percentage, and the stored rate is a fraction: "3.5" becomes 0.035.
        double theRate = Double.valueOf(rate) / 100;
        if (theRate == 0) {
            showToast(String.format("%s不能为零哦", "利率"));
            return;
        }

        int term = 0;
        if (((Switch) ViewFinder.find(rootView, R.id.time_switch)).isChecked()) {
            if (TextUtils.isEmpty(time)) {
                showToast(String.format("%s不能为空哦", "期限"));
                return;
            }
            // limitDecimalInput allows up to two decimals in this field, so "1.5" can reach this
            // line and is refused with a message. When the switch is off, the term
            // stays 0, which marks a product without a fixed term.
            try {
                term = Integer.valueOf(time);
            } catch (NumberFormatException e) {
                showToast(String.format("%s须为整数哦", "期限"));
                return;
            }
            if (term == 0) {
                showToast(String.format("%s不能为零哦", "期限"));
                return;
            }
        }

        // Only when editing: net the loaded charges, adding those with bill id "15" and
        // subtracting all others, and refuse the save when the net is negative and larger than the
        // new principal. Example: principal 1000 with charges 200 ("15") and 1500 (other) nets
        // -1300, and 1300 > 1000, so the save is refused.
        if (editMode) {
            //如果改了本金小于变化的金额，应报错提示用户
            double changeMoney = 0.0;
            if (charges!=null&&charges.size()>0){
                for (UserCharge charge:charges){
                    if (charge.getBillId().equals("15")){
                        changeMoney += charge.getMoney();
                    }else{
                        changeMoney -= charge.getMoney();
                    }
                }
            }
            if (changeMoney < 0.0 && Math.abs(changeMoney) > investedMoney){
                showToast("修改后会使账户余额为负哦");
                return;
            }
        }

        // Fields are written only after every check has passed, so a refused save leaves the typed
        // values out of product.
        product.setName(name);
        product.setMoney(investedMoney);
        product.setRate(theRate);
        product.setTime(term);
        product.setMemo(memo);

        // The end date must be computed after setTime above, because calcEndDate reads product's
        // term.
        calcEndDate();

        if (!editMode) {
            addProduct();
        } else {
            confirmModify();
        }
    }

    /**
     * Sets the end date only when a start date exists and hasValidTerm holds; otherwise the end
     * date keeps whatever it held. Term type 0 adds days, 1 adds months, and any other value adds
     * years. Month arithmetic follows Calendar, so the 31st plus one month lands on the last day
     * of a shorter month.
     */
    private void calcEndDate() {
        if (product.getStartDate() != null && hasValidTerm()) {
            //计算到期时间
            Calendar calendar = DateUtils.getCurrentCalendar();
            calendar.setTime(product.getStartDate());
            int time = product.getTime();
            int timeType = product.getTimeType();
            if (timeType == 0) {
                calendar.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                calendar.add(Calendar.MONTH, time);
            } else calendar.add(Calendar.YEAR, time);
            product.setEndDate(calendar.getTime());
        }
    }

    /**
     * Records an analytics event, then creates the product. notifyResult, which closes the screen,
     * runs only for a positive count, while doDelaySync runs on every success. An error leaves the
     * screen open with a toast.
     */
    private void addProduct() {
        EventTracker.onEvent(this, "fixed_fin_product_add", "添加固定收益理财");

        addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                .createProduct(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onAdded((Integer) tag);
                    }

                    void onAdded(Integer tag) throws Exception {
                        if (tag > 0) notifyResult(ACTION_ADD);
                        JZApp.doDelaySync();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onError((Throwable) tag);
                    }

                    void onError(Throwable throwable) throws Exception {
                        showToast("添加失败");
                        logger.d("addFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Compares the eight snapshotted fields: doubles with == and dates with equals, so both send
     * and start dates must be non-null. If all are unchanged, the product saves at once. Otherwise
     * a confirmation warns that the related existing records will be cleared and regenerated, and
     * the update runs only if the user confirms.
     */
    private void confirmModify() {
        if (originalProduct.getMoney() == product.getMoney() && originalProduct.getSendDate().equals(product.getSendDate())
                && originalProduct.getStartDate().equals(product.getStartDate()) && originalProduct.getRate() == product.getRate()
                && originalProduct.getRateType() == product.getRateType() && originalProduct.getTime() == product.getTime()
                && originalProduct.getTimeType() == product.getTimeType() && originalProduct.getInterestType() == product.getInterestType()) {
            modifyProduct();
        } else new ConfirmDialog(this)
                .setMessageText("修改后已有的相关流水会被抹清后重新计算生成，您确定要修改吗？")
                .setOkButton("确定修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyProduct();
                        dialog.dismiss();
                    }
                })
                .setCancelButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow as addProduct, but updates the product and reports ACTION_MODIFY on a positive
     * count.
     */
    private void modifyProduct() {
        EventTracker.onEvent(this, "fixed_fin_product_modify", "编辑固定收益理财");

        addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                .updateProduct(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onModified((Integer) tag);
                    }

                    void onModified(Integer tag) throws Exception {
                        if (tag > 0) notifyResult(ACTION_MODIFY);
                        JZApp.doDelaySync();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onError((Throwable) tag);
                    }

                    void onError(Throwable throwable) throws Exception {
                        showToast("修改失败");
                        logger.d("modifyFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Deletion always asks for confirmation first; cancelling only dismisses the dialog.
     */
    private void confirmDelete() {
        new ConfirmDialog(this)
                .setMessageText("您确定删除该条数据吗？")
                .setOkButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct();
                        dialog.dismiss();
                    }
                })
                .setCancelButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A positive count reports action 2, which notifyResult turns into the delete toast.
     * doDelaySync runs on every success.
     */
    private void deleteProduct() {
        addDisposable(DataManager.getInstance().getFixedFinanceProductService()
                .deleteProduct(this, product)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onDeleted((Integer) tag);
                    }

                    void onDeleted(Integer tag) throws Exception {
                        if (tag > 0) notifyResult(ACTION_MODIFY + 1);
                        JZApp.doDelaySync();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object tag) throws Exception {
                        onError((Throwable) tag);
                    }

                    void onError(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("deleteFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Chooses the toast from the action, then posts a FixedProductEvent with the action and
     * product id for other screens. It opens the product list for thisFund only when fundAccount
     * is a sub-account, which needs a non-null fundAccount and so never happens in edit mode. The
     * screen then closes.
     */
    private void notifyResult(int action) {
        showToast(action == ACTION_ADD ? "添加成功" : action == ACTION_MODIFY ? "修改成功" : "删除成功");
        JZApp.getEBus().post(new FixedProductEvent(action, product.getProductId()));
        if (isSubAccount(fundAccount)) {
            startActivity(FixedFINProductListActivity.getStartIntent(this,product.getThisFund().getFundId()));
        }
        finish();
    }

    /**
     * Reuses the product's remind, or builds a new one with type 6, cycle 7 and the current name
     * field text. A missing start date comes from computeRemindDate, or now when that returns
     * null. product.getName() is set only by saveProduct or readIntent, so for a fresh product the
     * title prefix is empty.
     */
    private void openRemindEditor() {
        Remind remind = product.getRemind();
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(6);
            remind.setName(((EditText) ViewFinder.find(rootView, R.id.name)).getText().toString());
            remind.setCycle(7);
        }
        if (remind.getStartDate() == null) {
            Date date = computeRemindDate();
            remind.setStartDate(date == null ? DateUtils.getCurrentCalendar().getTime() : date);
        }
        String remindName = TextUtils.isEmpty(product.getName()) ? "" : product.getName();
        startActivityForResult(AddRemindActivity.getStartIntent(this, remind, false, remindName.concat("提醒"), -1L, AddFixedFINProductActivity.class.getName()), REQUEST_REMIND);
    }

    /**
     * A confirmed result with a remind turns the switch on, shows the remind date and stores the
     * remind on the product. A confirmed result without one turns the switch off but keeps any
     * remind already on the product. A cancelled result resets the switch from the existing
     * remind's state, which undoes the switch flip that opened the editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_REMIND) {
                Remind remind = data.getParcelableExtra("PARAM_REMIND");
                Switch remindSwitch = (Switch) ViewFinder.find(rootView, R.id.remind_switch);
                TextView remindDate = (TextView) ViewFinder.find(rootView, R.id.remind_date);
                if (remind != null) {
                    remindSwitch.setChecked(true, false);
                    remindDate.setText(DateUtils.formatDate(remind.getStartDate()));
                    product.setRemind(remind);
                } else {
                    remindSwitch.setChecked(false, false);
                    remindDate.setText(null);
                }
            }
        } else if (requestCode == REQUEST_REMIND) {
            Switch remindSwitch = (Switch) ViewFinder.find(rootView, R.id.remind_switch);
            TextView remindDate = (TextView) ViewFinder.find(rootView, R.id.remind_date);
            Remind existing = product.getRemind();
            boolean active = existing != null && existing.getState() == 1;
            remindSwitch.setChecked(active, false);
            remindDate.setText(active ? DateUtils.formatDate(existing.getStartDate()) : null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the interest earned per day from principal and rate. Rate type 0 is already daily,
     * type 1 is divided by 30, and anything else by 365. Example: 10000 at 3.65 per year gives
     * 0.0365 × 10000 / 365 = 1.00. Empty money or rate shows 0.00.
     */
    private void updateEverydayInterest() {
        //每日结息，产生利息
        String surplusMoneyStr = moneyInput.getText().toString(); //本金
        String rateStr = rateInput.getText().toString(); //利率

        TextView everydayInterestView = (TextView) ViewFinder.find(rootView, R.id.everyday_interest);
        double surplusMoney, interestRate;
        if (TextUtils.isEmpty(surplusMoneyStr) || TextUtils.isEmpty(rateStr)) {
            everydayInterestView.setText(String.format("起息日开始计息，产生日息%s元", "0.00"));
            return;
        } else {
            surplusMoney = AppUtils.parseAmountOrZero(surplusMoneyStr);
            interestRate = AppUtils.parseAmountOrZero(rateStr) / 100;
        }

        int rateType = product.getRateType();
        double everyDayInterest;
        everyDayInterest = rateType == 0 ? interestRate * surplusMoney :
                rateType == 1 ? interestRate * surplusMoney / 30 :
                        interestRate * surplusMoney / 365;

        String everydayInterest = AppUtils.formatDecimal(everyDayInterest);
        everydayInterestView.setText(AppUtils.highlightDefault(this, "起息日开始计息，产生日息%s元", everydayInterest));
    }

    /**
     * Shows the maturity date as start date plus the typed term. An empty term clears the hint. A
     * missing start date leaves the hint as it was.
     */
    private void updateEndDateHint() {
        TextView endDateHint = (TextView) findViewById(R.id.end_date_hint);
        String time = timeInput.getText().toString();
        if (TextUtils.isEmpty(time)) {
            endDateHint.setText(null);
        } else {
            Date startDate = product.getStartDate();
            if (startDate != null) {
                Calendar calendar = DateUtils.getCurrentCalendar();
                calendar.setTime(startDate);
                // A decimal term such as "1.5" clears the hint. Unlike calcEndDate, time
                // type 2 is years and any other value except 1 is days.
                int num;
                try {
                    num = Integer.valueOf(time);
                } catch (NumberFormatException e) {
                    endDateHint.setText(null);
                    return;
                }
                int type = product.getTimeType();
                if (type == 2) {
                    calendar.add(Calendar.YEAR, num);
                } else if (type == 1) {
                    calendar.add(Calendar.MONTH, num);
                } else {
                    calendar.add(Calendar.DAY_OF_YEAR, num);
                }
                String endDate = DateUtils.formatDate(calendar.getTime());
                endDateHint.setText(AppUtils.highlightDefault(this, "投资于%s到期", endDate));
            }
        }
    }

    /**
     * Estimates interest from the raw field text, so it updates while the user types, before
     * anything is saved. It is hidden when money or rate is empty, and an empty term counts as 0.
     * Conversions assume 30 days per month, 365 days per year and 12 months per year.
     */
    private void updateInterestPreview() {
        //利息预览
        String money = moneyInput.getText().toString();
        String rate = rateInput.getText().toString();
        String time = timeInput.getText().toString();

        TextView interestPreviewView = (TextView) ViewFinder.find(rootView, R.id.interest);

        if (TextUtils.isEmpty(money) || TextUtils.isEmpty(rate)) {
            interestPreviewView.setVisibility(View.GONE);
            return;
        } else {
            interestPreviewView.setVisibility(View.VISIBLE);
        }

        double moneyD = AppUtils.parseAmountOrZero(money);
        double interest = AppUtils.parseAmountOrZero(rate) / 100;
        // A decimal term such as "1.5", which the decimal limiter still allows into this field,
        // is truncated for the preview.
        int time1 = TextUtils.isEmpty(time) ? 0 : (int) AppUtils.parseAmountOrZero(time);
        int rateType = product.getRateType(); //2  1  0 对应年月日
        int timeType = product.getTimeType(); //2  1  0 对应年月日
        int interestType = product.getInterestType();

        double previewInterest = 0;

        // Type 0 is the total interest at maturity. Example: 10000 at 3.65 yearly for 90 days
        // gives 10000 × 0.0365 × 90 / 365 = 90.
        if (interestType == 0) { //到期总利息
            if (rateType == 0) { //日利率
                if (timeType == 0) { //日
                    previewInterest = moneyD * interest * time1;
                } else if (timeType == 1) { //月
                    previewInterest = moneyD * interest * 30 * time1;
                } else if (timeType == 2) { //年
                    previewInterest = moneyD * interest * 365 * time1;
                }
            } else if (rateType == 1) { //月利率
                if (timeType == 0) { //日
                    previewInterest = moneyD * interest * time1 / 30;
                } else if (timeType == 1) { //月
                    previewInterest = moneyD * interest * time1;
                } else if (timeType == 2) { //年
                    previewInterest = moneyD * interest * 12 * time1;
                }
            } else { //年利率

                if (timeType == 0) { //日
                    previewInterest = moneyD * interest * time1 / 365;
                } else if (timeType == 1) { //月
                    previewInterest = moneyD * interest * time1 / 12;
                } else if (timeType == 2) { //年
                    previewInterest = moneyD * interest * time1;
                }
            }
        } else if (interestType == 1) { //每日利息
            // Type 1 is per day and ignores the term: with the same 10000 at 3.65 yearly this
            // gives 1.00.
            if (rateType == 0) { //日利率
                previewInterest = moneyD * interest;
            } else if (rateType == 1) { //月利率
                previewInterest = moneyD * interest / 30;
            } else if (rateType == 2) { //年利率
                previewInterest = moneyD * interest / 365;
            }
        } else { //每月利息
            if (rateType == 0) { //日利率
                previewInterest = moneyD * interest * 30;
            } else if (rateType == 1) { //月利率
                previewInterest = moneyD * interest;
            } else if (rateType == 2) { //年利率
                previewInterest = moneyD * interest / 12;
            }
        }

        // Only interest types 0 and 1 have a message template. onChoiceSelected only ever stores
        // those two.
        StringBuilder sb = new StringBuilder();
        if (interestType == 0) {
            sb.append("到期利息%s元");
        } else if (interestType == 1) {
            sb.append("每天该账户将生成%s元的利息流水");
        }
        String previewStr = sb.toString();
        String previewStr1 = AppUtils.formatMoneyGrouped(previewInterest);
        interestPreviewView.setText(AppUtils.highlightDefault(this, previewStr, previewStr1));
    }

    /**
     * Type 0 selects the rate row and type 1 the term row. The index is stored into product first,
     * and then the three buttons are repainted: the chosen one is filled with white text, the
     * others are outlined. Index 2 is the left, year, button, 1 the middle and 0 the right. New
     * drawables are built on every call.
     */
    private void updateTypeButtons(int type, int itemIndex) {
        if (type == 0) {
            product.setRateType(itemIndex);
        } else if (type == 1) {
            product.setTimeType(itemIndex);
        }

        GradientDrawable leftButton = AppUtils.partialRoundRectDrawable(this, R.color.skin_color_text_third, 2, 16);
        GradientDrawable leftButtonOutline = AppUtils.strokePartialRoundRectDrawable(this, R.color.skin_color_divider, 2, 1, 16);

        GradientDrawable middleButton = AppUtils.roundRectDrawable(this, R.color.skin_color_text_third, 0);
        GradientDrawable middleButtonOutline = AppUtils.strokeDrawable(this, R.color.skin_color_divider, 0, 1.0F);

        GradientDrawable rightButton = AppUtils.partialRoundRectDrawable(this, R.color.skin_color_text_third, 2, 17);
        GradientDrawable rightButtonOutline = AppUtils.strokePartialRoundRectDrawable(this, R.color.skin_color_divider, 2, 1, 17);

        int colorText = AppUtils.getColorRes(this, R.color.skin_color_text_primary);
        int colorTextReverse = AppUtils.getColorRes(this, R.color.white);

        if (type == 0) {
            TextView btn1 = (TextView) ViewFinder.find(rootView, R.id.rate_year);
            TextView btn2 = (TextView) ViewFinder.find(rootView, R.id.rate_month);
            TextView btn3 = (TextView) ViewFinder.find(rootView, R.id.rate_day);

            btn1.setBackgroundDrawable(itemIndex == 2 ? leftButton : leftButtonOutline);
            btn1.setTextColor(itemIndex == 2 ? colorTextReverse : colorText);
            btn2.setBackgroundDrawable(itemIndex == 1 ? middleButton : middleButtonOutline);
            btn2.setTextColor(itemIndex == 1 ? colorTextReverse : colorText);
            btn3.setBackgroundDrawable(itemIndex == 0 ? rightButton : rightButtonOutline);
            btn3.setTextColor(itemIndex == 0 ? colorTextReverse : colorText);
        } else if (type == 1) {
            TextView btn1 = (TextView) ViewFinder.find(rootView, R.id.time_year);
            TextView btn2 = (TextView) ViewFinder.find(rootView, R.id.time_month);
            TextView btn3 = (TextView) ViewFinder.find(rootView, R.id.time_day);

            btn1.setBackgroundDrawable(itemIndex == 2 ? leftButton : leftButtonOutline);
            btn1.setTextColor(itemIndex == 2 ? colorTextReverse : colorText);
            btn2.setBackgroundDrawable(itemIndex == 1 ? middleButton : middleButtonOutline);
            btn2.setTextColor(itemIndex == 1 ? colorTextReverse : colorText);
            btn3.setBackgroundDrawable(itemIndex == 0 ? rightButton : rightButtonOutline);
            btn3.setTextColor(itemIndex == 0 ? colorTextReverse : colorText);
        }
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        // Starts from the current time with the year, month and day replaced, so the time of day
        // is kept. Picking today passes the "not later than now" check because this calendar was
        // created a moment before the one it is compared with.
        Calendar calendar = DateUtils.getCurrentCalendar();
        calendar.set(year, month, dayOfMonth);

        // Only the date of the first loaded charge is compared. In edit mode neither date may be
        // set later than it.
        if (editMode && charges != null && charges.size() > 0) {
            UserCharge userCharge = charges.get(0);
            if (calendar.getTime().after(userCharge.getDate())) {
                showToast((datePickerTarget == 0 ? "转出日期" : "起息日期") + "不能晚于追加或赎回日期");
                return;
            }
        }

        // The send date may not be later than now, nor later than the start date, nor more than
        // 100 days before it as DateUtils.daysBetween counts them. Example: a start date 101 days
        // after the chosen send date is refused.
        if (datePickerTarget == 0) {
            if (calendar.after(DateUtils.getCurrentCalendar())) { //不能晚于当前时间
                showToast("转出日期不能晚于当前时间");
                return;
            }
            Date start = product.getStartDate();
            if (start != null) {
                if (calendar.getTime().after(start)) {
                    showToast("转出日期不能晚于起息日期");
                    return;
                } else if (DateUtils.daysBetween(calendar.getTime(), start) > 100){
                    showToast("转出日期不能早于起息日期100天");
                    return;
                }
            }
            ((TextView) ViewFinder.find(rootView, R.id.date_send)).setText(DateUtils.formatDate(calendar.getTime()));
            product.setSendDate(calendar.getTime());
        }
        // The send-date null check guards only the first branch; a null send date still reaches
        // daysBetween below, so any path that sets the start date must set the send date first, as
        // setTodayDates and fillFromExisting both do.
        if (datePickerTarget == 1){
            Date send = product.getSendDate();
            if (send != null && calendar.getTime().before(send)){
                showToast("起息日期不能早于转出时间");
            } else if (DateUtils.daysBetween(send,calendar.getTime()) > 100){
                showToast("起息日期不能晚于转出日期100天");
            } else {
                ((TextView) ViewFinder.find(rootView, R.id.date_start)).setText(DateUtils.formatDate(calendar.getTime()));
                product.setStartDate(calendar.getTime());
            }
        }
    }

    /**
     * Computes the maturity moment as start date plus the typed term in the current term unit,
     * with any unit other than 0 or 1 taken as years, at 20:00:00 on that day. It returns null for
     * an empty or zero term, so openRemindEditor falls back to now. It needs a non-null start
     * date.
     */
    private Date computeRemindDate() {
        Calendar calendar = DateUtils.getCurrentCalendar();
        calendar.setTime(product.getStartDate());

        String str = ((EditText) ViewFinder.find(rootView, R.id.time)).getText().toString();
        if (TextUtils.isEmpty(str)) str = "0";
        int time = Integer.valueOf(str);
        int timeType = product.getTimeType();
        if (time == 0) return null;

        if (timeType == 0) {
            calendar.add(Calendar.DAY_OF_YEAR, time);
        } else if (timeType == 1) {
            calendar.add(Calendar.MONTH, time);
        } else calendar.add(Calendar.YEAR, time);

        //到期当天20:00提醒
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * A null account is ignored. Otherwise the label and icon are updated, and the account is
     * stored in both target fields of the product.
     */
    @Override
    public void onFundAccountSelected(FundAccount fundAccount) {
        if (fundAccount != null) {
            ((TextView) ViewFinder.find(rootView, R.id.account_type_name)).setText(fundAccount.getAccountName());
            JZImageView accountIcon = (JZImageView) ViewFinder.find(rootView, R.id.account_type_icon);
            accountIcon.setImageName(fundAccount.getColorIcon());
            product.setTargetFund(fundAccount);
            product.setETargetFund(fundAccount);
        }
    }

    /**
     * choice is an index into the interestTypes array, used for the label. The stored interest
     * type collapses to 0 for choice 0 and 1 for any other choice. Without a valid term the label
     * is fixed text, but the type from choice is still stored, and the preview is refreshed.
     */
    @Override
    public void onChoiceSelected(int choice) {
        int interestType = choice == 0 ? 0 : 1;
        List<String> stringArray = Arrays.asList(getResources().getStringArray(R.array.interestTypes));
        TextView interestTypeView = (TextView) ViewFinder.find(rootView, R.id.interest_type);
        if (!hasValidTerm()) {
            interestTypeView.setText("按日计息不复利");
        }else {
            interestTypeView.setText(stringArray.get(choice));
        }
        product.setInterestType(interestType);
        updateInterestPreview();
    }

    /**
     * Preselects the currently stored date for whichever field datePickerTarget names. The title
     * is set on each open because the dialog is shared by both dates.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new YearMonthDayPickerDialog(this, this);
        }
        dateDialog.setTitle(datePickerTarget == 0 ? "转出日期" : "起息日期");

        Date date = datePickerTarget == 0 ? product.getSendDate() : product.getStartDate();
        if (date != null) {
            Calendar calendar = DateUtils.getCurrentCalendar();
            calendar.setTime(date);
            dateDialog.setSelectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        }
        dateDialog.show();
    }

    /**
     * Only shows the dialog; its list is filled by loadFundAccounts, so a dialog created here
     * shows whatever has been loaded so far.
     */
    private void showFundPicker() {
        if (fundAccountDialog == null) {
            fundAccountDialog = new FundAccountDialog(this, this);
        }
        fundAccountDialog.show();
    }

    /**
     * The items are reset on every open, and the current row is preselected by matching the label
     * text, which works because the picker is only reachable with a valid term.
     */
    private void showInterestTypePicker() {
        if (interestTypeDialog == null) {
            interestTypeDialog = new SingleChoiceDialog(this, this);
            interestTypeDialog.setTitleText("派息方式");
        }
        String[] stringArray = getResources().getStringArray(R.array.interestTypes);
        interestTypeDialog.setItems(Arrays.asList(stringArray));

        TextView interestTypeView = (TextView) ViewFinder.find(rootView, R.id.interest_type);
        String interestStr = interestTypeView.getText().toString();
        interestTypeDialog.selectByValue(interestStr);
        interestTypeDialog.show();
    }

    /**
     * True only when the time switch is on and the term text parses to more than zero. A decimal
     * such as 0.5 counts as a valid term here.
     */
    private boolean hasValidTerm() {
        if (((Switch) ViewFinder.find(rootView, R.id.time_switch)).isChecked()) {
            String timeStr = timeInput.getText().toString();
            return !TextUtils.isEmpty(timeStr) && AppUtils.parseAmountOrZero(timeStr) > 0;
        }
        return false;
    }
}
