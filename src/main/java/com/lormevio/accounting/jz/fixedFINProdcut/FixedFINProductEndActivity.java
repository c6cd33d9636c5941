/*
 * Ends a fixed-term product taken from the intent, and finishes at once if there is none. It loads
 * two things in parallel: the product's amounts, which give the remaining balance and fill in the
 * interest field, and the user's other accounts for the spinner. On save it checks that an account
 * is chosen and the amounts have arrived. It then sets the target account and memo on the product
 * and calls endProduct with the balance, the entered interest and the fee. Success posts
 * FixedProductEvent, runs JZApp.doDelaySync and closes the screen.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Ends (redeems in full) a fixed-term product into an account: what is left in it, with the
 * interest actually received and less a fee. The interest worked out so far is offered.
 */
public class FixedFINProductEndActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_PRODUCT = "PARAM_PRODUCT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    private FixedFinanceProduct product;
    /**
     * NaN means the amounts have not loaded yet. onClick will not save until this holds a number.
     */
    private double balance = Double.NaN;
    /**
     * Holds the spinner's accounts in the same order as its names, so a spinner position indexes
     * this list directly.
     */
    private final List<FundAccount> accounts = new ArrayList<>();

    public static Intent createIntent(Context context, FixedFinanceProduct product, @Nullable String chargeId) {
        Intent intent = new Intent(context, FixedFINProductEndActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_change);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        // Finishing and returning here keeps the rest of the setup from touching a null product.
        if (product == null) {
            finish();
            return;
        }
        setTitle("结算赎回");
        ((EditText) findViewById(R.id.money_input)).setHint("实收利息");
        findViewById(R.id.btn_save).setOnClickListener(this);
        DataManager dm = DataManager.getInstance();
        // [0] is what the product holds with its interest so far, [1] that interest.
        addDisposable(dm.getFixedFinanceProductService().getProductAmounts(this, product)
                .compose(JZApp.<double[]>workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] amounts) {
                        // Stores the amount without the interest earned so far, and offers that
                        // interest as the received figure. For example, amounts of 10500 and 500
                        // give a balance of 10000 and prefill 500.
                        balance = amounts[0] - amounts[1];
                        ((EditText) findViewById(R.id.money_input)).setText(AppUtils.formatMoney(amounts[1]));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Without the amounts no balance can be known, so the screen closes.
                        logger.d("getProductAmounts failed->", throwable);
                        showToast("读取失败");
                        finish();
                    }
                }));
        addDisposable(dm.getFundAccountService().getFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) {
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : list) {
                            // Leaves out the product's own account, so the money always goes to a
                            // different account.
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
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_save) {
            return;
        }
        // Nothing is selected when no accounts have loaded, and the bounds check below then
        // rejects the save.
        int position = ((Spinner) findViewById(R.id.account_spinner)).getSelectedItemPosition();
        if (position < 0 || position >= accounts.size()) {
            showToast("请选择账户");
            return;
        }
        if (Double.isNaN(balance)) {
            showToast("读取中");
            return;
        }
        // Sends the interest now in the field, either the prefilled figure or the user's edit,
        // parsed with AppUtils.parseAmountOrZero, like the fee.
        double interest = AppUtils.parseAmountOrZero(((EditText) findViewById(R.id.money_input)).getText().toString());
        double fee = AppUtils.parseAmountOrZero(((EditText) findViewById(R.id.fee_input)).getText().toString());
        // The target account and memo go onto the product because endProduct takes the product
        // itself.
        product.setETargetFund(accounts.get(position));
        product.setMemo(((EditText) findViewById(R.id.memo_input)).getText().toString().trim());
        addDisposable(DataManager.getInstance().getFixedFinanceProductService().endProduct(this, product, balance, interest, fee)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // Only a result above zero counts as success. Otherwise the screen stays
                        // open.
                        if (result > 0) {
                            showToast("赎回成功");
                            // Posts code 1 with the product id so that listeners can update this
                            // product.
                            JZApp.getEBus().post(new FixedProductEvent(1, product.getProductId()));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("赎回失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("endProduct failed->", throwable);
                        showToast("赎回失败");
                    }
                }));
    }
}
