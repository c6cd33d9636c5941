/*
 * Works in one of two modes, set by the intent. When an account is passed, it edits that account
 * and loads its credit details. When only a parent is passed, it builds a new account with a
 * random id, the parent's icons, the first colour pair of books_funds_card_color and the parent's
 * name as the default. With neither, the screen closes. save checks the name and both days, writes
 * the form into the account and its CreditExtra, and passes both to saveCreditExtra with the owed
 * amount as a negative balance. On success it posts an AccountChangedEvent, asks for a delayed
 * sync and closes.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Optional;

import java.util.UUID;

import io.reactivex.functions.Consumer;

/**
 * Adds a credit account (credit card or credit line) of a credit kind, or edits one: its name,
 * limit, bill day, repayment day and what is owed on it now. Saving also writes a record for a
 * non-zero amount owed.
 */
public class AddCreditAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for the parent account; the account itself goes under AddNormalAccountActivity's key, so
     * both screens read the same extra.
     */
    private static final String EXTRA_PARENT = "PARAM_PARENT_FUND_ACCOUNT";

    /**
     * The account being edited, taken from the intent, or the new one built in onCreate.
     */
    private FundAccount account;
    /**
     * Credit details saved together with the account. In edit mode it stays null until loadExtra
     * returns, and onClick ignores save until then.
     */
    private CreditExtra extra;
    /**
     * True when an account was passed. It sets the title, whether details are loaded, whether the
     * owed amount is read, and the event kind: 1 for edit, 0 for add.
     */
    private boolean editMode;

    public static Intent createIntent(Context context, @Nullable FundAccount account, @Nullable FundAccount parent) {
        Intent intent = new Intent(context, AddCreditAccountActivity.class);
        intent.putExtra(AddNormalAccountActivity.EXTRA_FUND_ACCOUNT, account);
        intent.putExtra(EXTRA_PARENT, parent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        account = getIntent().getParcelableExtra(AddNormalAccountActivity.EXTRA_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT);
        editMode = account != null;
        // An add needs a parent for its icons and type, so a screen with neither account nor
        // parent has nothing to work from.
        if (!editMode && parent == null) {
            finish();
            return;
        }
        setTitle(editMode ? "编辑信用账户" : "添加信用账户");
        findViewById(R.id.account_save).setOnClickListener(this);
        if (editMode) {
            loadExtra();
        } else {
            account = new FundAccount(UUID.randomUUID().toString());
            account.setParent(parent);
            account.setIcon(parent.getIcon());
            account.setColorIcon(parent.getColorIcon());
            // Each entry is a "start,end" pair; the new account takes the first pair, and its
            // start colour is also the plain colour.
            String[] colors = getResources().getStringArray(R.array.books_funds_card_color)[0].split(",");
            account.setStartColor(colors[0]);
            account.setColor(colors[0]);
            account.setEndColor(colors[1]);
            extra = new CreditExtra();
            extra.setFundAccount(account);
            extra.setUserId(JZApp.getCurrentUserId());
            // A parent whose fund id is "16" gives type 1; any other parent gives 0.
            extra.setType("16".equals(parent.getFundId()) ? 1 : 0);
            ((EditText) findViewById(R.id.account_name)).setText(parent.getAccountName());
        }
    }

    private void loadExtra() {
        addDisposable(DataManager.getInstance().getCreditExtraService().getCreditByFundId(this, account.getFundId())
                .compose(JZApp.<Optional<CreditExtra>>workerSThreadChange())
                .subscribe(new Consumer<Optional<CreditExtra>>() {
                    @Override
                    public void accept(Optional<CreditExtra> optional) {
                        // An account without stored credit details can't be edited here, so the
                        // screen closes.
                        if (!optional.isPresent()) {
                            showToast("读取失败");
                            finish();
                            return;
                        }
                        extra = optional.get();
                        // Links the loaded details to the account from the intent, so save writes
                        // the form's changes into that same object.
                        extra.setFundAccount(account);
                        ((EditText) findViewById(R.id.account_name)).setText(account.getAccountName());
                        ((EditText) findViewById(R.id.account_desc)).setText(account.getAccountMemo());
                        ((EditText) findViewById(R.id.credit_quota)).setText(String.valueOf(extra.getQuota()));
                        ((EditText) findViewById(R.id.credit_bill_date)).setText(String.valueOf(extra.getBillDate()));
                        ((EditText) findViewById(R.id.credit_repay_date)).setText(String.valueOf(extra.getPaymentDueDate()));
                        // The amount owed is changed through the account's records once it exists.
                        findViewById(R.id.credit_owe).setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getCreditExtra failed->", throwable);
                        showToast("读取失败");
                        finish();
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_save && extra != null) {
            save();
        }
    }

    /**
     * Reads a day number, giving 0 for empty or non-numeric text. Example: "15" gives 15, while ""
     * or "3a" gives 0, which save's 1 to 28 check then rejects.
     */
    private static int parseDay(EditText editText) {
        String text = editText.getText().toString().trim();
        try {
            return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void save() {
        EditText etName = (EditText) findViewById(R.id.account_name);
        EditText etQuota = (EditText) findViewById(R.id.credit_quota);
        EditText etBillDate = (EditText) findViewById(R.id.credit_bill_date);
        EditText etRepayDate = (EditText) findViewById(R.id.credit_repay_date);
        EditText etOwe = (EditText) findViewById(R.id.credit_owe);
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            etName.setError("账户名不可为空");
            showToast("账户名不可为空");
            return;
        }
        int billDate = parseDay(etBillDate);
        int repayDate = parseDay(etRepayDate);
        if (billDate < 1 || billDate > 28) {
            showToast("账单日需在1到28号之间");
            return;
        }
        if (repayDate < 1 || repayDate > 28) {
            showToast("还款日需在1到28号之间");
            return;
        }
        // The form is written into account and extra only after every check passes, so a rejected
        // save leaves both untouched.
        account.setAccountName(name);
        account.setAccountMemo(((EditText) findViewById(R.id.account_desc)).getText().toString().trim());
        account.setUserId(JZApp.getCurrentUserId());
        extra.setQuota(AppUtils.parseAmountOrZero(etQuota.getText().toString()));
        extra.setBillDate(billDate);
        extra.setPaymentDueDate(repayDate);
        // In edit mode the owed field is hidden and 0 is passed. For a new account an owed 1200 is
        // passed as -1200.
        double owe = editMode ? 0 : AppUtils.parseAmountOrZero(etOwe.getText().toString());
        // What is owed is the account's balance below zero.
        addDisposable(DataManager.getInstance().getCreditExtraService().saveCreditExtra(this, extra, -owe)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // -1 means the name is already taken, a positive result means saved, and
                        // anything else is shown as a failure while the screen stays open.
                        if (result == -1) {
                            showToast("账户名重复");
                        } else if (result > 0) {
                            showToast("保存成功");
                            JZApp.getEBus().post(new AccountChangedEvent(account, editMode ? 1 : 0));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("saveCreditExtra failed->", throwable);
                        showToast("保存失败！");
                    }
                }));
    }
}
