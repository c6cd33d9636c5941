/*
 * Loads a single user charge by the id passed in and fills four text views from it: amount,
 * account name, date and memo. The product extra is used only for the title. The lookup runs
 * through Single.fromCallable. Any error, including the NullPointerException RxJava 2 raises when
 * the id finds no row, shows a toast and closes the screen.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * One record of a fixed-term product (buying, interest, a fee ...): its amount, account, date and
 * memo.
 */
public class FixedFINProductChargeDetailActivity extends BaseActivity {

    /**
     * The same key strings the change screens use, read back in onCreate.
     */
    private static final String EXTRA_PRODUCT = "PARAM_PRODUCT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static Intent createIntent(Context context, FixedFinanceProduct product, String chargeId) {
        Intent intent = new Intent(context, FixedFINProductChargeDetailActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_end_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        FixedFinanceProduct product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        // A missing product leaves the title empty instead of closing the screen.
        setTitle(product == null ? "" : product.getName());
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        final Context context = getApplicationContext();
        addDisposable(Single.fromCallable(new Callable<UserCharge>() {
            @Override
            public UserCharge call() throws Exception {
                return DBHelper.getInstance(context).getUserChargeDao().queryForId(chargeId);
            }
        }).compose(JZApp.<UserCharge>workerSThreadChange())
                .subscribe(new Consumer<UserCharge>() {
                    @Override
                    public void accept(UserCharge charge) {
                        ((TextView) findViewById(R.id.product_money)).setText(AppUtils.formatMoney(charge.getMoney()));
                        ((TextView) findViewById(R.id.product_interest)).setText(charge.getFundAccount().getAccountName());
                        ((TextView) findViewById(R.id.product_start_date)).setText(DateUtils.format(charge.getDate(), "yyyy-MM-dd"));
                        ((TextView) findViewById(R.id.product_memo)).setText(charge.getMemo());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load fixed product charge failed->", throwable);
                        showToast("记录不存在");
                        finish();
                    }
                }));
    }
}
