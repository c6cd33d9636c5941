/*
 * Shows one wish's name with its saved and target amounts and adds money toward it. onCreate takes
 * the saved total and a finished flag from the launch intent, hides the save button when finished,
 * and loads the wish. Until that load answers, wish stays null and clicks on save do nothing.
 * onClick checks the typed amount, saves it through the wish charge service and redraws from the
 * total the service returns. The success screen opens only on the save that moves the total from
 * below the target to at or above it.
 */
package com.lormevio.accounting.jz.wish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WishSuccessActivity;
import com.lormevio.accounting.service.DataManager;

import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * One wish: its target and what is saved toward it; money is put toward it here. Reaching the
 * target shows the success screen once.
 */
public class WishDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String PARAM_WISH_ID = "PARAM_WISH_ID";
    private static final String PARAM_SAVED_MONEY = "PARAM_SAVED_MONEY";
    private static final String PARAM_FINISHED = "PARAM_FINISHED";
    private static final String PARAM_REACHED = "PARAM_REACHED";

    private Wish wish;
    /**
     * Saved total shown now. It is seeded from the intent, replaced by every showSaved call, and
     * read by onClick to learn whether the target was met before a save.
     */
    private double savedMoney;
    private TextView tvSaved;
    private EditText etMoney;

    public static Intent newIntent(Context context, String wishId, double savedMoney, String finished, String reached) {
        return new Intent(context, WishDetailActivity.class)
                .putExtra(PARAM_WISH_ID, wishId)
                .putExtra(PARAM_SAVED_MONEY, savedMoney)
                .putExtra(PARAM_FINISHED, finished)
                .putExtra(PARAM_REACHED, reached);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        tvSaved = findViewById(R.id.tv_wish_saved);
        etMoney = findViewById(R.id.et_save_money);
        savedMoney = getIntent().getDoubleExtra(PARAM_SAVED_MONEY, 0);
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or other extra
        // leaves the save button visible.
        boolean finished = Boolean.parseBoolean(getIntent().getStringExtra(PARAM_FINISHED));
        findViewById(R.id.btn_save).setVisibility(finished ? View.GONE : View.VISIBLE);
        setOnClickListeners(new int[]{R.id.btn_save});
        addDisposable(DataManager.getInstance().getWishService().getWishData(this, getIntent().getStringExtra(PARAM_WISH_ID))
                .compose(JZApp.<WishData>workerSIOThreadChange())
                .subscribe(new Consumer<WishData>() {
                    @Override
                    public void accept(WishData data) throws Exception {
                        wish = data.getWish();
                        ((TextView) findViewById(R.id.tv_wish_name)).setText(wish.getWishName());
                        showSaved(data.getSavedMoney());
                    }
                }));
    }

    private void showSaved(double saved) {
        savedMoney = saved;
        // Locale.CHINA keeps a dot as the decimal mark. Both numbers show two decimals, e.g. 120.5
        // saved toward 1000 prints 120.50 and 1000.00.
        tvSaved.setText(String.format(Locale.CHINA, "已存%.2f / 目标%.2f", saved, wish.getWishMoney()));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.btn_save || wish == null) {
            return;
        }
        double money;
        try {
            // Blank or non-numeric text falls to 0 here and is then turned away by the check
            // below, the same as a negative amount.
            money = Double.parseDouble(etMoney.getText().toString().trim());
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money <= 0) {
            showToast("请输入存入金额");
            return;
        }
        // Taken before the save so the success screen fires only on the crossing. With target 1000
        // and 900 saved, adding 150 gives 1050 and opens it; a later save of 10 does not.
        final boolean reachedBefore = savedMoney >= wish.getWishMoney();
        addDisposable(DataManager.getInstance().getWishChargeService().saveMoney(this, wish, money)
                .compose(JZApp.<Double>workerSIOThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double saved) throws Exception {
                        // The field is cleared only once the service has answered with the new
                        // total.
                        etMoney.setText("");
                        showSaved(saved);
                        JZApp.doDelaySync();
                        if (!reachedBefore && saved >= wish.getWishMoney()) {
                            startActivity(new Intent(activity, WishSuccessActivity.class));
                        }
                    }
                }));
    }
}
