/*
 * Builds or edits a cash-loan account as an AntCashNow record that wraps a FundAccount, then saves
 * it through the service. Edit mode needs both the account and the AntCashNow extras. Otherwise a
 * new account is made under the kind record loaded by its fixed id, and the save button does
 * nothing until that load has set antCashNow. On save the name must be non-empty and the repayment
 * day 1 to 28. A successful save posts an AccountChangedEvent, schedules a delayed sync and closes
 * the screen.
 */
package com.lormevio.accounting.jz.antLoan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Adds a cash-loan account (a credit line one borrows from) or edits one: its name, limit and
 * monthly repayment day.
 */
public class AddAntLoanAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by newIntent and onCreate; either extra may be null.
     */
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_ANT_CASH_NOW = "PARAM_ANT_CASH_NOW";
    /** The kind of cash-loan accounts. */
    private static final String KIND_ID = "23";

    /**
     * The record being saved; in add mode it stays null until the kind load finishes, which
     * onClick checks.
     */
    private AntCashNow antCashNow;
    /**
     * True only when both extras were given; it picks the title, the last argument passed to
     * saveAntCashNow and the change code of the posted event.
     */
    private boolean editMode;

    public static Intent newIntent(Context context, @Nullable FundAccount account, @Nullable AntCashNow antCashNow) {
        Intent intent = new Intent(context, AddAntLoanAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, account);
        intent.putExtra(EXTRA_ANT_CASH_NOW, antCashNow);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ant_loan_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        FundAccount account = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        antCashNow = getIntent().getParcelableExtra(EXTRA_ANT_CASH_NOW);
        // With only one of the two extras present, the screen falls back to add mode and the
        // passed object is not used.
        editMode = account != null && antCashNow != null;
        setTitle(editMode ? "编辑借呗" : "添加借呗");
        findViewById(R.id.account_save).setOnClickListener(this);
        if (editMode) {
            // The two objects arrive as separate parcels, so the account is attached to the loan
            // record here before its fields are shown and later edited.
            antCashNow.setFundAccount(account);
            ((EditText) findViewById(R.id.account_name)).setText(account.getAccountName());
            ((EditText) findViewById(R.id.ant_quota)).setText(AppUtils.formatMoney(antCashNow.getQuota()));
            ((EditText) findViewById(R.id.ant_repay_date)).setText(String.valueOf(antCashNow.getRepayDate()));
        } else {
            final Context context = getApplicationContext();
            addDisposable(Single.fromCallable(new Callable<FundAccount>() {
                @Override
                public FundAccount call() throws Exception {
                    // In RxJava 2 a null from fromCallable is signalled as a NullPointerException,
                    // so a missing kind record lands in the error consumer and closes the screen.
                    return DBHelper.getInstance(context).getFundAccountDao().queryForId(KIND_ID);
                }
            }).compose(JZApp.<FundAccount>workerSThreadChange())
                    .subscribe(new Consumer<FundAccount>() {
                        @Override
                        public void accept(FundAccount kind) {
                            // A fresh random id marks the new account; it takes the kind as parent
                            // plus its icons, and the name field is prefilled with the kind's name
                            // for the user to change.
                            FundAccount newAccount = new FundAccount(UUID.randomUUID().toString());
                            newAccount.setParent(kind);
                            newAccount.setIcon(kind.getIcon());
                            newAccount.setColorIcon(kind.getColorIcon());
                            newAccount.setUserId(JZApp.getCurrentUserId());
                            antCashNow = new AntCashNow(newAccount);
                            antCashNow.setUserId(JZApp.getCurrentUserId());
                            ((EditText) findViewById(R.id.account_name)).setText(kind.getAccountName());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("load cash loan kind failed->", throwable);
                            finish();
                        }
                    }));
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores taps before antCashNow exists, which in add mode means the kind load has not
        // finished or has failed.
        if (v.getId() != R.id.account_save || antCashNow == null) {
            return;
        }
        EditText etName = (EditText) findViewById(R.id.account_name);
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            etName.setError("账户名不可为空");
            showToast("账户名不可为空");
            return;
        }
        String dayText = ((EditText) findViewById(R.id.ant_repay_date)).getText().toString().trim();
        // An empty field becomes 0 so that it fails the range check below; for example "" and "30"
        // are refused, while "15" passes.
        int day = TextUtils.isEmpty(dayText) ? 0 : Integer.parseInt(dayText);
        // Capping the day at 28 keeps it within the length of every month, February included.
        if (day < 1 || day > 28) {
            showToast("还款日需在1到28号之间");
            return;
        }
        antCashNow.getFundAccount().setAccountName(name);
        antCashNow.setQuota(AppUtils.parseAmountOrZero(((EditText) findViewById(R.id.ant_quota)).getText().toString()));
        antCashNow.setRepayDate(day);
        // The last argument is true only in add mode.
        addDisposable(DataManager.getInstance().getAntCashNowService().saveAntCashNow(this, antCashNow, !editMode)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // The service's result: -1 reports a duplicate name, a positive count a
                        // saved record, and anything else (0 or another negative) a failure.
                        if (result == -1) {
                            showToast("账户名重复");
                        } else if (result > 0) {
                            showToast("保存成功");
                            // The event's second argument is 1 for an edit and 0 for a new
                            // account; the sync is scheduled before the screen finishes.
                            JZApp.getEBus().post(new AccountChangedEvent(antCashNow.getFundAccount(), editMode ? 1 : 0));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("saveAntCashNow failed->", throwable);
                        showToast("保存失败！");
                    }
                }));
    }
}
