/*
 * Lists the current user's wishes with saved and target amounts, and creates new wishes from the
 * name and amount fields. The list is reloaded in every onResume, so totals changed on the detail
 * screen show on return. It is reloaded again after each successful add. Rows are plain TextViews
 * built in code, and a tap opens the detail screen with the wish id and the saved total from the
 * latest load.
 */
package com.lormevio.accounting.jz.wish;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * The user's wishes with what is saved toward each; a new wish is made from a name and a target
 * amount. A wish opens its detail, where money is put toward it.
 */
public class WishRecordActivity extends BaseActivity implements View.OnClickListener {
    private EditText etName;
    private EditText etMoney;
    private LinearLayout wishList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_record);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("心愿");
        etName = findViewById(R.id.et_wish_name);
        etMoney = findViewById(R.id.et_wish_money);
        wishList = findViewById(R.id.wish_list);
        setOnClickListeners(new int[]{R.id.btn_add_wish});
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWishes();
    }

    /**
     * Each call adds its own disposable. When two loads overlap, such as a resume and an add, both
     * callbacks rebuild the list and the later one is what stays.
     */
    private void loadWishes() {
        addDisposable(DataManager.getInstance().getWishService().getWishDatas(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<WishData>>workerSIOThreadChange())
                .subscribe(new Consumer<List<WishData>>() {
                    @Override
                    public void accept(List<WishData> wishDatas) throws Exception {
                        showWishes(wishDatas);
                    }
                }));
    }

    private void showWishes(List<WishData> wishDatas) {
        // Clearing first stops rows from piling up, since this runs on every resume.
        wishList.removeAllViews();
        for (final WishData data : wishDatas) {
            final Wish wish = data.getWish();
            TextView item = new TextView(this);
            // setPadding takes pixels, so the 30 is not scaled by screen density.
            item.setPadding(30, 30, 30, 30);
            item.setText(String.format(Locale.CHINA, "%s  %.2f/%.2f", wish.getWishName(), data.getSavedMoney(), wish.getWishMoney()));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The finished flag is always "false" from here, so the detail screen keeps
                    // its save button. Reached is "true" once saved meets target, e.g. 500 of 500.
                    startActivity(WishDetailActivity.newIntent(activity, wish.getWishId(), data.getSavedMoney(),
                            String.valueOf(false), String.valueOf(data.getSavedMoney() >= wish.getWishMoney())));
                }
            });
            wishList.addView(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add_wish) {
            String name = etName.getText().toString().trim();
            double money;
            try {
                money = Double.parseDouble(etMoney.getText().toString().trim());
            } catch (NumberFormatException e) {
                money = 0;
            }
            // Both fields are parsed before any check, and the name is checked first. An empty
            // name is therefore reported even when the amount is missing too.
            if (TextUtils.isEmpty(name)) {
                showToast("请输入心愿名称");
                return;
            }
            // Unparsable text became 0 above, so it lands here along with zero and negative
            // targets.
            if (money <= 0) {
                showToast("请输入目标金额");
                return;
            }
            addDisposable(DataManager.getInstance().getWishService().addWish(this, JZApp.getCurrentUserId(), name, money)
                    .compose(JZApp.<Wish>workerSIOThreadChange())
                    .subscribe(new Consumer<Wish>() {
                        @Override
                        public void accept(Wish wish) throws Exception {
                            // Fields are cleared only after the wish is stored, then the list is
                            // reloaded to include it.
                            etName.setText("");
                            etMoney.setText("");
                            JZApp.doDelaySync();
                            loadWishes();
                        }
                    }));
        }
    }
}
