/*
 * Creates a new fund account under a parent account, or edits the account passed in the launch
 * intent, then saves it with its balance change through the charge repository. onCreate picks add
 * or edit mode from the two intent extras and builds the form. In edit mode it also starts async
 * loads of the balance, the user's account count and whether the account has records; those
 * results land in fields that saveAccount, showDeleteConfirmDialog and doDeleteAccount read later.
 * The app event bus delivers a chosen bank as a DataHolder, and an AccountClosedEvent closes the
 * screen. The color and account-type pickers return their choices through onActivityResult.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BankAccount;
import com.lormevio.accounting.db.BankData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountClosedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.DataHolder;
import com.lormevio.accounting.jz.BankListActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.AccountMergeActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FundAccountService;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Handles every tappable row and button itself through onClick, dispatching on the view id.
 */
public class AddNormalAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for FundAccountColorActivity; its result carries the recolored account under
     * EXTRA_FUND_ACCOUNT.
     */
    static final int REQUEST_CODE_COLOR = 291;
    /**
     * Intent key for the account being edited; onActivityResult also reads both picker results
     * under this same key.
     */
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final int REQUEST_CODE_ACCOUNT_TYPE = 260;
    /**
     * Parent account under which a new account is created; onCreate and getParentAccount read it.
     */
    private final static String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";

    /**
     * Length cap that limitTextLength applies to both the name and the memo field.
     */
    private static final int MAX_TEXT_LENGTH = 20;
    private View rootView;
    private FundAccount fundAccount;
    private boolean editMode = false;
    /**
     * Start and end colors of the card gradient, taken from one entry of the color array by
     * splitting it on commas; both entries are null until pickRandomColors runs.
     */
    private String[] colors = new String[2];
    private int accountCount;
    /**
     * Set by checkAccountData; it decides which buttons the delete dialog shows and what they do,
     * and stays false until that load finishes.
     */
    private boolean hasAccountData;
    private User currentUser = JZApp.getCurrentUser();
    private FundAccountService fundAccountService = DataManager.getInstance().getFundAccountService();
    /**
     * Last bank shown on screen, set either by a bank event from the bus or by the zipped load in
     * fillFromAccount.
     */
    private BankData bankData;
    /**
     * Balance loaded in edit mode; it stays 0 for a new account, so the saved difference equals
     * the entered amount. For example, a loaded 100.00 with an entered 150 saves a difference of
     * 50.00.
     */
    private double accountMoney;

    /**
     * Either account may be null, but not both, or onCreate finishes the screen at once.
     */
    public static Intent newIntent(Context context, @Nullable FundAccount fundAccount,
                                   @Nullable FundAccount parentFundAccount) {
        Intent intent = new Intent(context, AddNormalAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parentFundAccount);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_account);
        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parentFundAccount = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        // With neither an account to edit nor a parent to add under, there is nothing to show.
        if (fundAccount == null && parentFundAccount == null) {
            logger.d("add fundAccount with empty parent fundAccount!");
            finish();
        } else {
            editMode = fundAccount != null;
            // Colors are picked before initViews because initViews parses colors[0] and colors[1]
            // for the card gradient.
            pickRandomColors();
            initViews();
            if (!editMode) {
                initNewAccount(parentFundAccount);
            } else {
                // Runs after initViews because it looks up its fields through rootView.
                fillFromAccount();
                loadAccountCount();
                checkAccountData();
            }
            // Runs in both modes once fundAccount is set, so the type row and bank row reflect the
            // account's parent.
            showAccountType();
            addDisposable(JZApp.getEBus().toObservable()
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) {
                            if (o instanceof AccountClosedEvent)
                                finish();
                            else if (o instanceof DataHolder) {
                                DataHolder holder = (DataHolder) o;
                                BankAccount bankAccount = holder.data;
                                // fundAccount is already set by both branches above, so a bank
                                // choice goes straight into the account that saveAccount later
                                // checks for a bank id.
                                fundAccount.setBankId(bankAccount.getBankId());
                                bankData = new BankData(bankAccount.getBankId(), bankAccount.getName(), bankAccount
                                        .getIcon());
                                showBankInfo(bankData);
                            }
                        }
                    })
            );
        }
    }

    /**
     * Shows the bank row only when the parent's fund id is "2" and hides it otherwise; the type
     * row becomes clickable only when a parent exists. onActivityResult calls this again after the
     * type changes.
     */
    private void showAccountType() {
        if (fundAccount != null) {
            FundAccount parent = fundAccount.getParent();
            if (parent != null) {
                RelativeLayout bankLayout = (RelativeLayout) findViewById(R.id.rl_bank);
                if (parent.getFundId().equals("2")) {
                    bankLayout.setVisibility(View.VISIBLE);
                } else {
                    bankLayout.setVisibility(View.GONE);
                }
                findViewById(R.id.rl_account_type).setOnClickListener(this);
                TextView tvAccountTypeTitle = (TextView) findViewById(R.id.account_type_name);
                JZImageView IvAccountTypeIcon = (JZImageView) findViewById(R.id.account_type_icon);
                tvAccountTypeTitle.setText(parent.getAccountName());
                IvAccountTypeIcon.setImageName(parent.getColorIcon());
            }
        }
    }

    /**
     * The new account gets a random UUID as its id and inherits both icons from its parent. Its
     * color and start color are both colors[0], and its end color is colors[1].
     */
    private void initNewAccount(FundAccount parent) {
        fundAccount = new FundAccount(UUID.randomUUID().toString());
        fundAccount.setParent(parent);
        fundAccount.setIcon(parent.getIcon());
        fundAccount.setColorIcon(parent.getColorIcon());
        fundAccount.setStartColor(colors[0]);
        fundAccount.setColor(colors[0]);
        fundAccount.setEndColor(colors[1]);
    }

    /**
     * Stores the number of accounts for doDeleteAccount, which refuses to delete when it is 1. It
     * stays 0 until this load finishes.
     */
    private void loadAccountCount() {
        addDisposable(fundAccountService.getFundAccounts(this, currentUser.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        setAccountCount(accounts);
                    }

                    public void setAccountCount(List<FundAccount> accounts) {
                        // Counts every account the user has, across all parents.
                        accountCount = accounts.size();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleLoadError(throwable);
                    }

                    public void handleLoadError(Throwable throwable) {
                        showToast("加载账户失败");
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    /**
     * Asks the service whether this account already has records and stores the answer in
     * hasAccountData for the delete dialog.
     */
    private void checkAccountData() {
        addDisposable(fundAccountService.checkAccountData(this, currentUser.getUserId(), fundAccount.getFundId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        setHasAccountData(aBoolean);
                    }

                    public void setHasAccountData(Boolean aBoolean) {
                        hasAccountData = aBoolean;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleCheckError(throwable);
                    }

                    public void handleCheckError(Throwable throwable) {
                        showToast("读取数据失败");
                        logger.d("checkAccountData->", throwable);
                    }
                }));
    }

    @Override
    public boolean isStatusBarTranslucent() {
        // The status bar is treated as translucent only on API levels above 19, even when the base
        // class allows it.
        return super.isStatusBarTranslucent() && Build.VERSION.SDK_INT > 19;
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTranslucent()) { //为透明状态栏留出顶部空间
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setTitle(!editMode ? "添加账户" : "编辑账户");
        ViewFinder.find(rootView, R.id.account_add).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_color).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_delete).setOnClickListener(this);
        // Deletion is offered only in edit mode, since a new account has nothing stored to delete.
        ViewFinder.find(rootView, R.id.account_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
        ViewFinder.find(rootView, R.id.rl_bank).setOnClickListener(this);
        EditText etName = (EditText) ViewFinder.find(rootView, R.id.account_name);
        EditText etDesc = (EditText) ViewFinder.find(rootView, R.id.account_desc);
        EditText etMoney = (EditText) ViewFinder.find(rootView, R.id.account_money);
        etName.requestFocus();
        // Name and memo share one watcher, so both are held to the same 20-character limit.
        limitTextLength(MAX_TEXT_LENGTH, etName, etDesc);
        AppUtils.addDecimalWatcher(etMoney);
        // Shows the random pair first; in edit mode fillFromAccount then replaces it with the
        // account's stored colors.
        setCardGradient(Color.parseColor(colors[0]), Color.parseColor(colors[1]));
    }

    private void pickRandomColors() {
        String[] allColors = getResources().getStringArray(R.array.books_funds_card_color);
        // One entry is chosen uniformly at random. Each entry must split into at least two parts,
        // because colors[0] and colors[1] are read later.
        colors = allColors[new Random().nextInt(allColors.length)].split(",");
    }

    /**
     * Prefills name and memo and loads the balance into the amount field as a hint rather than as
     * text, formatted to two decimals (1234.5 shows as "1234.50"). The raw value is also stored on
     * the field's tag, so saveAccount can keep the balance when the field is left empty.
     */
    public void fillFromAccount() {
        EditText etName = (EditText) ViewFinder.find(rootView, R.id.account_name);
        EditText etDesc = (EditText) ViewFinder.find(rootView, R.id.account_desc);
        etName.setText(fundAccount.getAccountName());
        etDesc.setText(fundAccount.getAccountMemo());
        final DataManager dm = DataManager.getInstance();
        final String userId   = JZApp.getCurrentUserId();
        final String fundId = fundAccount.getFundId();
        final String bankId = fundAccount.getBankId();
        Single<Double> money = dm.getFundAccountService().getFundBalance(this, userId, fundId);
        Single<BankData> bankData = dm.getBankService().getBankData(this, bankId);
        // When the parent's fund id is "2" and a bank id is set, the balance and the bank data
        // load together. The zip function stores the bank data in the field and passes only the
        // balance on.
        if (fundAccount.getParent().getFundId().equals("2") && bankId != null) {
            addDisposable(money.zipWith( bankData, new BiFunction<Double, BankData, Double>() {
                @Override
                public Double apply(Double money, BankData bankData) throws Exception {
                    AddNormalAccountActivity.this.bankData = bankData;
                    return money;
                }
            }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Double>() {
                @Override
                public void accept(Double money) throws Exception {
                    onMoneyLoaded(money);
                }

                public void onMoneyLoaded(Double money) throws Exception {
                    accountMoney = money;
                    EditText etMoney = (EditText) ViewFinder.find(rootView, R.id.account_money);
                    etMoney.setHint(String.format(Locale.CHINA, "%.2f", money));
                    etMoney.setTag(R.id.account_money, money);
                    // Called after the zip function has set the field, so the stored bank data is
                    // already present here.
                    showBankInfo(AddNormalAccountActivity.this.bankData);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onMoneyLoadError(throwable);
                }

                public void onMoneyLoadError(Throwable throwable) throws Exception {
                    logger.d("getFundAccountMoney failed!", throwable);
                    //如果获取历史金额失败，直接返回上一级页面
                    finish();
                }
            }));
        } else {
            // Without a bank only the balance is loaded, and the bank row keeps its empty state.
            addDisposable(money.compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Double>() {
                @Override
                public void accept(Double money) throws Exception {
                    onMoneyLoaded(money);
                }

                public void onMoneyLoaded(Double money) throws Exception {
                    accountMoney = money;
                    EditText etMoney = (EditText) ViewFinder.find(rootView, R.id.account_money);
                    etMoney.setHint(String.format(Locale.CHINA, "%.2f", money));
                    etMoney.setTag(R.id.account_money, money);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    onMoneyLoadError(throwable);
                }

                public void onMoneyLoadError(Throwable throwable) throws Exception {
                    logger.d("getFundAccountMoney failed!", throwable);
                    //如果获取历史金额失败，直接返回上一级页面
                    finish();
                }
            }));
        }

        // Runs right away without waiting for either load, so the card shows the stored colors
        // from the start.
        setCardGradient(AppUtils.parseColorSafe(fundAccount.getStartColor()), AppUtils.parseColorSafe(fundAccount
                .getEndColor()));
    }

    /**
     * Shows the bank name and icon. The name field is filled with the bank name only while it is
     * empty, with the cursor moved to its end. The account's color icon is replaced by the bank
     * icon, overriding the parent's icon set in initNewAccount or onActivityResult.
     */
    private void showBankInfo(BankData bankData) {
        TextView tvBank = (TextView)ViewFinder.find(rootView, R.id.account_bank);
        JZImageView jiv = (JZImageView)ViewFinder.find(rootView, R.id.iv_bank_icon);
        EditText etName = (EditText) ViewFinder.find(rootView, R.id.account_name);
        tvBank.setText(bankData.getBankName());
        jiv.setImageName(bankData.getBankIcon());
        if (etName.getText().length() == 0) {
            etName.setText(bankData.getBankName());
            etName.setSelection(bankData.getBankName().length());
        }
        fundAccount.setColorIcon(bankData.getBankIcon());
    }

    public void setCardGradient(int start, int end) {
        ImageView card = (ImageView) ViewFinder.find(rootView, R.id.card_img);
        card.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        GradientBackgroundDrawable bg = new GradientBackgroundDrawable(this, start, end, false);
        bg.setCornerRadius(5);
        card.setImageDrawable(bg);
    }

    /**
     * One watcher trims any input past maxLength after each change. Pasting 25 characters with a
     * limit of 20 keeps the first 20 and shows a toast. The delete fires the watcher again, but
     * the length then equals the limit, so it does not loop.
     */
    private void limitTextLength(final int maxLength, TextView... inputs) {
        SimpleTextWatcher tw = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToast("名称/备注字数不可超过" + maxLength + "个字哦");
                    s.delete(maxLength, s.length());
                }
            }
        };
        for (TextView et : inputs) {
            et.addTextChangedListener(tw);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_add://保存
                saveAccount();
                break;
            case R.id.account_color:
                openColorPicker();
                break;
            case R.id.account_delete:
                deleteAccount();
                break;
            case R.id.rl_account_type:
                // The chosen type comes back in onActivityResult under REQUEST_CODE_ACCOUNT_TYPE.
                startActivityForResult(FundAccountTypeActivity.createPopularIntent(this), REQUEST_CODE_ACCOUNT_TYPE);
                break;
            case R.id.rl_bank:
                // 跳转银行选择
                startActivity(new Intent(this, BankListActivity.class));
                break;
        }
    }

    /**
     * Prefers the parent from the launch intent and falls back to the account's own parent, which
     * is what the edit flow provides.
     */
    private FundAccount getParentAccount() {
        FundAccount parentAccount = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        return parentAccount == null ? fundAccount.getParent() : parentAccount;
    }

    /**
     * Passes the typed amount to the color picker, or the hint when the field is empty (in edit
     * mode, the loaded balance such as "1234.50"), together with the current account.
     */
    private void openColorPicker() {
        TextView tvMoney = (TextView) ViewFinder.find(rootView, R.id.account_money);
        Intent colorSelect = FundAccountColorActivity.createIntent(this, TextUtils.isEmpty(tvMoney.getText().toString()) ? tvMoney
                .getHint().toString() : tvMoney.getText().toString(), fundAccount);
        startActivityForResult(colorSelect, REQUEST_CODE_COLOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only confirmed results are handled; a cancelled picker leaves the account and the views
        // as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_COLOR) {
                // Replaces the whole account object with the copy the picker returned, so every
                // later change and the save apply to that copy.
                fundAccount = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                setCardGradient(AppUtils.parseColorSafe(fundAccount.getStartColor()), AppUtils
                        .parseColorSafe(fundAccount.getEndColor()));
            } else if (requestCode == REQUEST_CODE_ACCOUNT_TYPE) {
                // Copies the new parent's icons onto the account, then refreshes the type row and
                // the bank row's visibility.
                FundAccount parent = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                if (parent != null) {
                    fundAccount.setParent(parent);
                    fundAccount.setIcon(parent.getIcon());
                    fundAccount.setColorIcon(parent.getColorIcon());
                    showAccountType();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the name and the amount, checks the bank rule, copies the form into fundAccount,
     * then checks the name for duplicates and saves, both on the async chain below.
     */
    private void saveAccount() {
        EditText etName = (EditText) ViewFinder.find(rootView, R.id.account_name);
        EditText etMoney = (EditText) ViewFinder.find(rootView, R.id.account_money);
        EditText etDesc = (EditText) ViewFinder.find(rootView, R.id.account_desc);
        if (TextUtils.isEmpty(etName.getText())) {
            etName.setError("账户名不可为空");
            showToast("账户名不可为空");
        } else {
            final double money;
            if (editMode && TextUtils.isEmpty(etMoney.getText()) && etMoney.getTag(R.id.account_money) != null) {
                // The balance stored on the tag once it has loaded; before that the field counts
                // as empty.
                money = (Double) etMoney.getTag(R.id.account_money);
            } else if (TextUtils.isEmpty(etMoney.getText())) {
                etMoney.setError("账户金额不可为空");
                showToast("账户金额不可为空");
                return;
            } else { //减少浮点存储时的精度丢失
                // The value is parsed, formatted to two decimals and parsed again, so "10.129" is
                // stored as 10.13.
                try {
                    double parsedMoney = AppUtils.parseAmountOrZero(etMoney.getText().toString());
                    money = AppUtils.parseAmountOrZero(String.format(Locale.CHINA, "%.2f", parsedMoney));
                } catch (Exception e) {
                    etMoney.setError("金额错误");
                    showToast("金额错误");
                    return;
                }
            }

            // Accounts whose parent fund id is "2" must have a bank chosen. All other accounts get
            // their bank id cleared to an empty string.
            if (fundAccount.getParent().getFundId().equals("2")) {
                if (StringUtils.isEmpty(fundAccount.getBankId())) {
                    showToast("请选择发卡行");
                    return;
                }
            }
            else {
                fundAccount.setBankId("");
            }

            fundAccount.setAccountName(etName.getText().toString().trim());
            fundAccount.setAccountMemo(etDesc.getText().toString().trim());
            fundAccount.setUserId(currentUser.getUserId());
            // 1 marks an edit and 0 marks a new account.
            fundAccount.setOperationType(editMode ? 1 : 0);

            // Only the change against the loaded balance is saved, rounded to two decimals. For
            // example, 100.00 loaded and 80.5 entered gives -19.5.
            final double difference = AppUtils.roundDouble(2, money - accountMoney);

            // A duplicate name maps to -1, which skips the save. Otherwise the save's integer
            // result flows on, and the subscriber treats -1 as a duplicate, a value above 0 as
            // success and anything else as failure.
            addDisposable(fundAccountService.isAccountNameExists(this, fundAccount) //校验账户名
                    .map(new Function<Boolean, Integer>() {
                        @Override
                        public Integer apply(Boolean aBoolean) throws Exception {
                            return toResultCode(aBoolean);
                        }

                        //账户名已存在时为-1
                        public Integer toResultCode(Boolean aBoolean) {
                            return aBoolean ? -1 : 0;
                        }
                    })
                    .flatMap(new Function<Integer, SingleSource<Integer>>() {
                        @Override
                        public SingleSource<Integer> apply(Integer integer) throws Exception {
                            return saveAccountRecord(integer);
                        }

                        public SingleSource<Integer> saveAccountRecord(Integer integer) throws Exception {
                            return (integer == -1 ? Single.just(integer) :
                                    DataManager.getInstance().getChargeRepository().saveFundAccountMoney(asContext(), fundAccount, difference, null));
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            onSaveResult(integer);
                        }

                        public void onSaveResult(Integer integer) {
                            if (integer == -1) {
                                showToast("账户名重复");
                            } else if (integer > 0) {
                                showToast("保存成功");
                                int mode = editMode ? 1 : 0;
                                // Mode 1 is an edit and 0 is an add; BaseInstallmentFragment
                                // reloads its records on this event.
                                JZApp.getEBus().post(new AccountChangedEvent(fundAccount, mode));
                                finish();
                            } else {
                                showToast("保存失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onSaveError(throwable);
                        }

                        public void onSaveError(Throwable throwable) {
                            showToast("保存失败！");
                        }
                    }));
        }
    }

    /**
     * Queries the account list again rather than using accountCount. It refuses when zero or one
     * account is left and otherwise asks for confirmation.
     */
    private void deleteAccount() {
        addDisposable(fundAccountService.getFundAccounts(this, currentUser.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> records) throws Exception {
                        onAccountsQueried(records);
                    }

                    public void onAccountsQueried(List<FundAccount> records) throws Exception {
                        if (records == null || records.size() <= 1) {
                            showToast("至少保留一个账户");
                        } else {
                            showDeleteConfirmDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onQueryError(throwable);
                    }

                    public void onQueryError(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    private void showDeleteConfirmDialog() {
        // When the account has records, the positive button ("迁移数据") opens AccountMergeActivity
        // and the negative button ("一并删除") deletes the account with its records. Without records,
        // the positive button deletes and the negative button only dismisses.
        String sure = hasAccountData ? "迁移数据" : "确定";
        String msg = "删除该账户，\n其对应的记账数据将一并删除";
        String cancel = hasAccountData ? "一并删除" : "取消";
        ConfirmDialog dialog = new ConfirmDialog(this).setMessage(msg).setPositiveButton(sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasAccountData) {
                    startActivity(AccountMergeActivity.createIntent(asContext(), fundAccount));
                } else {
                    doDeleteAccount();
                }
                dialog.dismiss();
            }
        }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasAccountData)
                    doDeleteAccount();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Performs the deletion. It also blocks when the preloaded count is exactly 1.
     */
    public void doDeleteAccount() {
        if (accountCount == 1) {
            showToast("至少要保留一个账户哦");
        } else {
            addDisposable(fundAccountService.deleteFundAccount(this, fundAccount)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            onDeleted(integer);
                        }

                        public void onDeleted(Integer integer) throws Exception {
                            if (integer > 0) {
                                showToast("删除成功");
                                // Mode 2 marks a deletion, set apart from 0 for add and 1 for edit
                                // in saveAccount.
                                JZApp.getEBus().post(new AccountChangedEvent(fundAccount, 2));
                                JZApp.getEBus().post(new DataChangedEvent2(currentUser)); //发出同步事件
                                JZApp.doDelaySync(); //同步
                                //提示进入回收站
                                Dialog dialog = new RecycleBinTipDialog(asContext(), 0);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // The result and finish wait until the recycle-bin tip is
                                        // dismissed, so the caller refreshes only after the user
                                        // has seen it.
                                        setResult(RESULT_OK);//让调用者刷新删除后的数据
                                        finish();
                                    }
                                });
                                dialog.show();
                            } else {
                                showToast("删除失败");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onDeleteError(throwable);
                        }

                        public void onDeleteError(Throwable throwable) throws Exception {
                            showToast("删除失败");
                        }
                    }));
        }
    }
}
