/*
 * Shows one ended fixed-term product passed in the intent. The title, principal, start and end
 * dates and memo are filled at once from the parcel. The interest arrives later from the product
 * service, which runs on a worker thread and returns to the screen through a subscriber. newIntent
 * is the way in, and onCreate closes the screen before any view is filled when no product came
 * with the intent.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import io.reactivex.functions.Consumer;

/**
 * An ended fixed-term product: its principal, the interest it earned and its dates.
 */
public class FixedFINProductEndDetailActivity extends BaseActivity {

    /**
     * Key under which newIntent stores the product parcel and onCreate reads it back.
     */
    private static final String EXTRA_PRODUCT = "PARAM_PRODUCT";

    public static Intent newIntent(Context context, FixedFinanceProduct product) {
        Intent intent = new Intent(context, FixedFINProductEndDetailActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_end_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A screen started without newIntent has no product here, so it finishes before any field
        // reads one.
        FixedFinanceProduct product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        if (product == null) {
            finish();
            return;
        }
        // The end date may be null, and then it is shown as an empty field rather than formatted.
        setTitle(product.getName());
        ((TextView) findViewById(R.id.product_money)).setText(AppUtils.formatMoney(product.getMoney()));
        ((TextView) findViewById(R.id.product_start_date)).setText(DateUtils.format(product.getStartDate(), "yyyy-MM-dd"));
        ((TextView) findViewById(R.id.product_end_date)).setText(product.getEndDate() == null ? ""
                : DateUtils.format(product.getEndDate(), "yyyy-MM-dd"));
        ((TextView) findViewById(R.id.product_memo)).setText(product.getMemo());
        // For an ended product [1] is the interest settled when it ended.
        addDisposable(DataManager.getInstance().getFixedFinanceProductService().getProductAmounts(this, product)
                .compose(JZApp.<double[]>workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    // amounts comes from getProductAmounts and is read only at index 1 here.
                    @Override
                    public void accept(double[] amounts) {
                        ((TextView) findViewById(R.id.product_interest)).setText(AppUtils.formatMoney(amounts[1]));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // A failed lookup is only logged, so the interest field keeps whatever
                        // text the layout gave it.
                        logger.d("getProductAmounts failed->", throwable);
                    }
                }));
    }
}
