/*
 * Screen for creating or editing one fund account under a parent account. The intent carries
 * either the account to edit or the parent for a new one, and onCreate finishes at once when both
 * are absent. In edit mode it fills the form and then separately loads the stored balance, the
 * user's account count and whether the account has records. These land in fields that saveAccount,
 * showDeleteDialog and performDelete read later, so those actions see defaults until the loads
 * return. Saving first checks the name for duplicates and only then calls the account edit
 * manager, while colour picking goes to another activity and replaces account with what it
 * returns.
 */
package com.lormevio.accounting.jz;

import a.a.ag;
import a.a.al;
import a.a.f.g;
import a.a.f.h;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.af;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.data.FundAccountManager;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.DeleteSuccessDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.ui.BookCoverDrawable;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 添加普通账户
 */


public class AddNormalAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the colour picker; onActivityResult matches on it to know the returned
     * intent carries an updated account.
     */
    static final int REQUEST_CODE_COLOR = 291;
    private static final String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";

    /**
     * Either argument may be null, but onCreate needs at least one: pass the account to edit it,
     * or only the parent to add a new account under it.
     */
    public static Intent createIntent(Context context, @af FundAccount fundAccount, @af FundAccount parent) {
        Intent intent = new Intent(context, AddNormalAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parent);
        return intent;
    }

    private View rootView;
    private boolean editMode = false;
    private FundAccount account;
    /**
     * Balance loaded in populateFields; saveAccount compares it with the entered amount to tell
     * the edit manager whether the money changed. It stays 0 in add mode.
     */
    private double originalMoney;
    /**
     * Default gradient for a new account: the first entry is both start and main colour, the
     * second the end colour.
     */
    private String[] colors = new String[]{"#fc6eac", "#fb92bd",};
    private User currentUser = JZApp.getCurrentUser();
    private FundAccountManager fundAccountManager = DataManager.getInstance().getFundAccountManager();
    //用户的总账户数量
    private int accountCount;
    //本账户是否存在流水
    private boolean hasRecords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_account);
        account = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);

        if (account == null && parent == null) {
            log.d("add fundAccount with empty parent fundAccount!");
            finish();
            return;
        }
        // Edit mode depends only on whether an account was passed; a passed parent then only feeds
        // the title through resolveParentAccount.
        editMode = account != null;

        // initViews runs before the account is built or filled, which works because in add mode
        // resolveParentAccount reads the parent extra rather than account.
        initViews();

        if (!editMode) {
            initNewAccount(parent);
        } else {
            populateFields();

            // Both lookups only serve deletion, which is offered only in edit mode.
            loadAccountCount();

            checkHasRecords();
        }

        // Closes this screen on any account deletion event, whichever account it concerns.
        addDisposable(JZApp.getEBus().toFlowable().k(new g<Object>() {
            @Override
            public void accept(Object object) {
                if (object instanceof AccountDeletedEvent
                        ){
                    AddNormalAccountActivity.this.finish();
                }
            }
        }));
    }

    @Override
    public boolean isTranslucentStatusBar() {
        // Translucent only when the base class allows it and the SDK level is above 19; initViews
        // pads the toolbar by the status bar height in that case.
        return super.isTranslucentStatusBar() && Build.VERSION.SDK_INT > 19;
    }

    /**
     * New accounts get a random UUID id, inherit the parent's icon and start with the default
     * gradient; the parent stays linked so resolveParentAccount can fall back to it.
     */
    private void initNewAccount(FundAccount parent) {
        account = new FundAccount(UUID.randomUUID().toString());
        account.setParent(parent);
        account.setIcon(parent.getIcon());
        account.setStartColor(colors[0]);
        account.setColor(colors[0]);
        account.setEndColor(colors[1]);
    }


    private void loadAccountCount() {
        addDisposable(fundAccountManager.loadFundAccounts(this, currentUser.getUserId())
                .a(JZApp.workerSThreadChange())
                .a(new g<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        // Read by performDelete, which refuses to delete when this is 1; until
                        // this callback runs it stays 0.
                        accountCount = fundAccounts.size();
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("加载账户失败");
                        log.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    private void checkHasRecords() {
        addDisposable(fundAccountManager.checkAccountData(this, currentUser.getUserId(), account.getFundId())
                .a(JZApp.workerSThreadChange())
                .a(new g<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // Decides which buttons showDeleteDialog offers; false until this callback
                        // runs.
                        hasRecords = aBoolean;
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        log.d("checkAccountData->", throwable);
                    }
                }));
    }

    /**
     * Applied to both the name and the memo fields.
     */
    private static final int MAX_NAME_LENGTH = 13;

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isTranslucentStatusBar()) {
            int statusBarHeight = AppUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        // A trailing 账户 is cut from the parent name before it is inserted, so a parent named 现金账户
        // gives 编辑现金账户 rather than a doubled suffix; only the last occurrence is cut.
        setTitle(editMode ? String.format("编辑%s账户", resolveParentAccount().getAccountName().endsWith("账户") ?
                resolveParentAccount().getAccountName().substring(0,resolveParentAccount().getAccountName().lastIndexOf("账户")) : resolveParentAccount().getAccountName())
                : String.format("添加%s账户", resolveParentAccount().getAccountName().endsWith("账户") ?
                resolveParentAccount().getAccountName().substring(0,resolveParentAccount().getAccountName().lastIndexOf("账户")) : resolveParentAccount().getAccountName()));

        ViewUtils.findView(rootView, R.id.account_add).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_color).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_delete).setOnClickListener(this);
        // Delete is hidden when adding, which is why accountCount and hasRecords are loaded only
        // in edit mode.
        ViewUtils.findView(rootView, R.id.account_delete).setVisibility(editMode ? View.VISIBLE : View.GONE);

        EditText nameEdit = ViewUtils.findView(rootView, R.id.account_name);
        EditText descEdit = ViewUtils.findView(rootView, R.id.account_desc);
        EditText moneyEdit = ViewUtils.findView(rootView, R.id.account_money);

        nameEdit.requestFocus();
        limitTextLength(MAX_NAME_LENGTH, nameEdit, descEdit);
        AppUtils.setupMoneyInput(moneyEdit);
        // Default gradient; populateFields repaints with the account's own colours in edit mode.
        setCardColors(Color.parseColor(colors[0]), Color.parseColor(colors[1]));
    }

    /**
     * The balance goes in as a hint, not as text, so an untouched field means keep the balance:
     * saveAccount reads it back from the view tag. The hint shows two decimals, e.g. 12.5 as
     * 12.50, while the tag keeps the unrounded Double. If the balance cannot be loaded the screen
     * finishes.
     */
    public void populateFields() {
        EditText nameEdit = ViewUtils.findView(rootView, R.id.account_name);
        EditText descEdit = ViewUtils.findView(rootView, R.id.account_desc);

        nameEdit.setText(account.getAccountName());
        descEdit.setText(account.getAccountMemo());

        DataManager.getInstance().getBalanceManager().getFundAccountMoney(this, JZApp.getCurrentUserId(),
                account.getFundId())
                .a(JZApp.workerSThreadChange())
                .a(new g<Double>() {
                    @Override
                    public void accept(Double money) throws Exception {
                        originalMoney = money;
                        TextView moneyEdit = ViewUtils.findView(rootView, R.id.account_money);
                        moneyEdit.setHint(String.format(Locale.CHINA, "%.2f", money));
                        moneyEdit.setTag(R.id.account_money, money);
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("getFundAccountMoney failed!", throwable);
                        finish();
                    }
                });
        // Uses the stored colours, which must be strings Color.parseColor accepts or it throws.
        setCardColors(Color.parseColor(account.getStartColor()), Color.parseColor(account.getEndColor()));
    }

    public void setCardColors(int startColor, int endColor) {
        ImageView cardImg = ViewUtils.findView(rootView, R.id.card_img);
        cardImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        BookCoverDrawable drawable = new BookCoverDrawable(this, startColor, endColor, false);
        drawable.setRadius(5);
        cardImg.setImageDrawable(drawable);
    }

    /**
     * One watcher is shared by all given views. Over-long text is cut back to maxLength, e.g. 15
     * characters lose the last 2; the delete fires afterTextChanged again, but the length then
     * equals maxLength so it stops there.
     */
    private void limitTextLength(final int maxLength, TextView... views) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > maxLength) {
                    showToast("名称/备注字数不可超过" + maxLength + "个字哦");
                    editable.delete(maxLength, editable.length());
                }
            }
        };
        for (TextView view : views) {
            view.addTextChangedListener(watcher);
        }
    }

    private FundAccount resolveParentAccount() {
        // The parent extra wins; in edit mode without one the account's own parent is used, so
        // such an account needs its parent set.
        FundAccount accountParent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        if (accountParent != null) {
            return accountParent;
        }
        return account.getParent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_add:
                saveAccount();
                break;
            case R.id.account_color:
                pickColor();
                break;
            case R.id.account_delete:
                confirmDelete();
                break;
            default:
                break;
        }

    }

    private void pickColor() {
        TextView moneyEdit = ViewUtils.findView(rootView, R.id.account_money);
        // The colour screen receives the typed amount, or the hint when the field is empty, which
        // in edit mode is the loaded balance with two decimals.
        String money = TextUtils.isEmpty(moneyEdit.getText().toString()) ? moneyEdit.getHint().toString() : moneyEdit.getText()
                .toString();
        startActivityForResult(FundAccountColorActivity.createIntent(this, money, account), REQUEST_CODE_COLOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_COLOR:
                    // The result replaces the whole account object, so the colour screen has to
                    // return it under the same extra key; name and memo edits are unaffected
                    // because saveAccount copies them from the fields.
                    account = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
                    setCardColors(Color.parseColor(account.getStartColor()), Color.parseColor(account.getEndColor()));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存账户
     */
    private void saveAccount() {
        EditText nameEdit = ViewUtils.findView(rootView, R.id.account_name);
        EditText moneyEdit = ViewUtils.findView(rootView, R.id.account_money);
        EditText descEdit = ViewUtils.findView(rootView, R.id.account_desc);

        if (TextUtils.isEmpty(nameEdit.getText())) {
            nameEdit.setError("账户名不可为空");
            showToast("账户名不可为空");
            return;
        }
        double money;

        // In edit mode an empty field falls back to the balance stored on the view tag once that
        // load has completed; before that it counts as empty.
        if (editMode && TextUtils.isEmpty(moneyEdit.getText()) && moneyEdit.getTag(R.id.account_money) != null) {
            money = (double) moneyEdit.getTag(R.id.account_money);
        } else if (TextUtils.isEmpty(moneyEdit.getText())) {
            moneyEdit.setError("账户金额不可为空");
            showToast("账户金额不可为空");
            return;
        } else {
            try {
                // Parsed amounts are rounded to two decimals by formatting and parsing again, e.g.
                // 12.3456 becomes 12.35; Locale.CHINA writes a dot as decimal separator, so
                // Double.valueOf can read the string back. Any parse failure marks the field.
                money = Double.valueOf(Double.valueOf(moneyEdit.getText().toString()));
                money = Double.valueOf(String.format(Locale.CHINA, "%.2f", money));
            } catch (Exception e) {
                moneyEdit.setError("金额错误");
                showToast("金额错误");
                return;
            }
        }

        account.setAccountName(nameEdit.getText().toString().trim());
        account.setAccountMemo(descEdit.getText().toString().trim());
        account.setUserId(currentUser.getUserId());
        account.setOperationType(editMode ? 1 : 0);   //0-添加 1-编辑
        // In add mode originalMoney is 0, so any non-zero opening amount counts as changed; in
        // edit mode an untouched field reuses the tag value and compares equal.
        final boolean changed = originalMoney != money;
        final double finalMoney = money;

        // The name check becomes -1 for a duplicate and 0 otherwise; on -1 the account edit
        // manager is not called, on 0 its saveAccount result is used. The final callback reads -1
        // as duplicate, a positive value as success and anything else as failure.
        addDisposable(fundAccountManager.isAccountNameExists(this, account).h(new h<Boolean, Integer>() {
            @Override
            public Integer apply(Boolean aBoolean) {
                return aBoolean ? -1 : 0;
            }
        }).a(new h<Integer, al<Integer>>() {
            @Override
            public al<Integer> apply(Integer saveNameResult) throws Exception {
                if (saveNameResult == -1) {
                    return ag.b(saveNameResult);
                }
                return DataManager.getInstance().getAccountEditManager()
                        .saveAccount(getContext(), account, finalMoney, changed);
            }
        })
                .a(JZApp.workerSThreadChange())
                .a(new g<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result == -1) {
                            showToast("账户名重复");
                        } else if (result > 0) {
                            showToast("保存成功");
                            int type = editMode ? 1 : 0;
                            // Type 1 for edit, 0 for add; performDelete posts 2 for a deletion.
                            JZApp.getEBus().post(new AccountChangeEvent(account, type));
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("保存失败！");
                    }
                }));
    }

    /**
     * A fresh query of the user's fund accounts; deletion is refused when it gives null or at most
     * one account, otherwise the dialog is shown.
     */
    private void confirmDelete() {
        addDisposable(fundAccountManager.queryUserFunds(this, currentUser.getUserId())
                .a(JZApp.workerSThreadChange())
                .a(new g<List<FundAccount>>() {
                    @Override
                    public void accept(final List<FundAccount> fundAccounts) throws Exception {
                        if (fundAccounts == null || fundAccounts.size() <= 1) {
                            showToast("至少保留一个资金");
                            return;
                        }
                        showDeleteDialog();
                    }
                }, new g<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("query user Fund failed ", throwable);
                        showToast("删除失败");
                    }
                }));
    }

    private void showDeleteDialog() {
        // With records the choice is migrating them through AccountMergeActivity or deleting them
        // together with the account; without records the positive button deletes straight away.
        String positiveButton = hasRecords ? "迁移数据" : "确定";
        final String negativeButton = hasRecords ? "一并删除" : "取消";
        final ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setMessage("删除该资金账户，\n其对应的记账数据将一并删除")
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasRecords) {
                            startActivity(AccountMergeActivity.createIntent(getContext(), account));
                        } else {
                            performDelete();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performDelete();
                        dialog.dismiss();
                    }
                })
                .show();
    }


    public void performDelete() {
        // Second guard using the count loaded in onCreate, on top of the fresh query in
        // confirmDelete.
        if (accountCount == 1) {
            showToast("至少要保留一个资金账户哦");
        } else {
            addDisposable(fundAccountManager.deleteFundAccount(this, account)
                    .a(JZApp.workerSThreadChange())
                    .a(new g<Integer>() {
                        @Override
                        public void accept(Integer value) throws Exception {
                            if (value > 0) {
                                showToast("删除成功");
                                // Event type 2 marks deletion alongside the 0 and 1 posted by
                                // saveAccount; a change event for the user and a delayed sync
                                // follow.
                                JZApp.getEBus().post(new AccountChangeEvent(account, 2));
                                JZApp.getEBus().post(new AccountChangedEvent(currentUser));
                                JZApp.doDelaySync();
                                Dialog dialog = new DeleteSuccessDialog(getContext(), 0);
                                // The screen returns RESULT_OK and closes only once the success
                                // dialog is dismissed.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                                dialog.show();
                            } else {
                                showToast("删除失败");
                            }
                        }
                    }, new g<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("删除失败");
                        }
                    }));
        }
    }
}
