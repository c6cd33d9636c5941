/*
 * Settles one lent-out or owed record. onCreate starts two loads that run independently of each
 * other. One fetches the loan by the id in the intent, stores it in loanOwed and shows its
 * outstanding amount. The other fetches the user's fund accounts, keeps those not under a
 * loan-type parent in accounts, and fills the spinner in the same order. The save click needs both
 * loads to have finished, and it acts only on a loaded loan and a valid spinner position. On a
 * positive result it posts a LoanEvent, schedules a sync and closes.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Optional;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Settles a loan or debt: what is still outstanding is received or repaid through an account today,
 * with the interest typed in, and the loan ends.
 */
public class EndLoanOwedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Same key strings as LoanOwedEndDetailActivity uses, so both screens carry the loan id and
     * type under identical names.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Null until the loan query delivers a present value; onClick ignores clicks while it is null.
     */
    private LoanOwed loanOwed;
    /**
     * Holds the accounts in spinner order: index i here is the account whose name is item i of the
     * spinner's adapter, which onClick relies on when it maps the selected position back to an
     * account.
     */
    private final List<FundAccount> accounts = new ArrayList<>();

    /**
     * type 0 selects the lent-out title in onCreate; any other value selects the debt title.
     */
    public static Intent newIntent(Context context, String loanId, int type) {
        Intent intent = new Intent(context, EndLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_loan_owed);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A missing type extra reads as 0, so such a launch shows the lent-out title.
        setTitle(getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0 ? "借出款结清" : "欠款结清");
        findViewById(R.id.btn_save).setOnClickListener(this);
        DataManager dm = DataManager.getInstance();
        addDisposable(dm.getLoanOwedService().getLoanOwedById(this, getIntent().getStringExtra(EXTRA_LOAN_OWED_ID))
                .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> loan) {
                        // An absent loan means nothing matched the id, so there is nothing to
                        // settle: the user is told and the screen closes.
                        if (!loan.isPresent()) {
                            showToast("数据异常");
                            finish();
                            return;
                        }
                        // Kept for onClick; the amount shown is the loan's outstanding money
                        // formatted by AppUtils.formatMoney.
                        loanOwed = loan.get();
                        ((TextView) findViewById(R.id.left_money)).setText(AppUtils.formatMoney(loanOwed.getLoanOwedMoney()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getLoanOwedById failed->", throwable);
                        finish();
                    }
                }));
        // This load does not wait for the loan query, and either may finish first.
        addDisposable(dm.getFundAccountService().getFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) {
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : list) {
                            // Keeps top-level accounts and child accounts whose parent's fund id
                            // is not a loan type. For example, an account with no parent is
                            // offered, and a child under a loan-type parent is skipped, so the
                            // spinner never lists it.
                            if (account.getParent() == null || !FundAccount.isLoanTypeAccount(account.getParent().getFundId())) {
                                accounts.add(account);
                                names.add(account.getAccountName());
                            }
                        }
                        ((Spinner) findViewById(R.id.account_spinner)).setAdapter(new ArrayAdapter<>(asContext(),
                                android.R.layout.simple_spinner_dropdown_item, names));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loadFundAccounts failed->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the loan has loaded do nothing.
        if (v.getId() != R.id.btn_save || loanOwed == null) {
            return;
        }
        // getSelectedItemPosition returns -1 when nothing is selected, for example while the
        // account list is still empty. The bounds check also covers a spinner that is out of step
        // with accounts.
        int position = ((Spinner) findViewById(R.id.account_spinner)).getSelectedItemPosition();
        if (position < 0 || position >= accounts.size()) {
            showToast("请选择账户");
            return;
        }
        double interest = AppUtils.parseAmountOrZero(((EditText) findViewById(R.id.interest_input)).getText().toString());
        String memo = ((EditText) findViewById(R.id.memo_input)).getText().toString().trim();
        // The settlement is dated now. The service emits an Integer, and only a value above zero
        // counts as success.
        addDisposable(DataManager.getInstance().getLoanOwedService()
                .endLoanOwed(this, loanOwed, accounts.get(position), new Date(), interest, memo)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result > 0) {
                            showToast("结清成功");
                            // Posts a LoanEvent carrying 1 and this loan on the app event bus,
                            // then schedules a delayed sync before closing.
                            JZApp.getEBus().post(new LoanEvent(1, loanOwed));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            // A zero or negative result keeps the screen open so the user can try
                            // again.
                            showToast("结清失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A thrown error is logged and reported to the user the same way as a zero
                        // result.
                        logger.d("endLoanOwed failed->", throwable);
                        showToast("结清失败");
                    }
                }));
    }
}
