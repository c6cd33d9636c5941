/*
 * Base screen for moving money between a fixed-term product and one of the user's other accounts.
 * onCreate reads the product, hides the fee row when the subclass takes no fee, and loads the
 * accounts, which fill a spinner whose positions match the accounts list. On save it passes the
 * amount, the chosen account, the memo and the fee to the subclass's saveChange. A positive result
 * posts a FixedProductEvent for the product, schedules a delayed sync and closes the screen.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Moves money between a running fixed-term product and another account (adding to it or taking
 * part of it out); the product's interest is worked out again. Subclasses say which way.
 */
abstract class FixedFINProductChangeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys read back by onCreate; subclasses build their intents through createIntent.
     */
    private static final String EXTRA_PRODUCT = "PARAM_PRODUCT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Set in onCreate and read by subclasses in saveChange; past the check in onCreate it is not
     * null.
     */
    protected FixedFinanceProduct product;
    /**
     * Kept in the same order as the spinner's names, so a spinner position is an index into this
     * list.
     */
    private final List<FundAccount> accounts = new ArrayList<>();

    static Intent createIntent(Context context, Class<?> screen, FixedFinanceProduct product, @Nullable String chargeId) {
        Intent intent = new Intent(context, screen);
        intent.putExtra(EXTRA_PRODUCT, product);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /** The screen's title. */
    protected abstract String getChangeTitle();

    /** Whether a fee can be given. */
    protected abstract boolean takesFee();

    /** Saves the change of {@code money} (less {@code fee}) between the product and {@code account}. */
    protected abstract Single<Integer> saveChange(FundAccount account, double money, double fee, String memo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_change);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        // Without a product the screen closes at once and returns before anything reads product.
        if (product == null) {
            finish();
            return;
        }
        setTitle(getChangeTitle());
        // The fee input's parent is hidden as a whole row; the field itself still exists and is
        // still read in onClick.
        if (!takesFee()) {
            ((View) findViewById(R.id.fee_input).getParent()).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_save).setOnClickListener(this);
        loadAccounts();
    }

    private void loadAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) {
                        // Cleared first so that a reload does not append duplicates.
                        accounts.clear();
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : list) {
                            // The product's own account is not a place to move money to or from.
                            if (!account.getFundId().equals(product.getThisFund().getFundId())) {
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
                        showToast("加载账户失败");
                    }
                }));
    }

    /**
     * Each charge gets a fresh random id and the current date and time; the amount is stored as
     * given, and the subclass passes one charge per side.
     */
    protected static UserCharge newCharge(FundAccount account, double money, String memo) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setFundAccount(account);
        charge.setMoney(money);
        charge.setDate(new Date());
        charge.setMemo(memo);
        return charge;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_save) {
            return;
        }
        EditText etMoney = (EditText) findViewById(R.id.money_input);
        String moneyText = etMoney.getText().toString();
        double money = AppUtils.parseAmountOrZero(moneyText);
        // Empty text is checked on its own, as well as a parsed value of 0 or less.
        if (TextUtils.isEmpty(moneyText) || money <= 0) {
            etMoney.setError("请输入金额");
            showToast("请输入金额");
            return;
        }
        int position = ((Spinner) findViewById(R.id.account_spinner)).getSelectedItemPosition();
        // Covers an empty spinner, whose selected position is -1, and a position beyond the
        // filtered list; this happens while accounts are still loading, after a failed load, or
        // when the user has no other account.
        if (position < 0 || position >= accounts.size()) {
            showToast("请选择账户");
            return;
        }
        FundAccount account = accounts.get(position);
        String memo = ((EditText) findViewById(R.id.memo_input)).getText().toString().trim();
        // With the fee row hidden, this still reads whatever the hidden field holds.
        double fee = AppUtils.parseAmountOrZero(((EditText) findViewById(R.id.fee_input)).getText().toString());
        addDisposable(saveChange(account, money, fee, memo)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // Only a positive count counts as success; the event's first argument is 1
                        // and it carries the product id.
                        if (result > 0) {
                            showToast("保存成功");
                            JZApp.getEBus().post(new FixedProductEvent(1, product.getProductId()));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("save fixed product change failed->", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
