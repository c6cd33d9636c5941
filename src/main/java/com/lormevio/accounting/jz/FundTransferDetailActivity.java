/*
 * Shows one fund transfer read from the local database by charge id. onCreate takes the charge id
 * from the intent and strips its trailing "_digits" suffix. It then queries every charge that
 * shares the rest of the id and sorts them into out, in and fee slots by bill id. Finally it hands
 * them to show() on the subscriber side. If the out or in charge is missing, or the query fails, a
 * toast appears and the screen closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * One transfer: its out and in accounts, amount, fee, date and memo. It is opened with the
 * transfer itself or with the id of one of its charges.
 */
public class FundTransferDetailActivity extends BaseActivity {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_TRANSFER = "PARAM_TRANSFER";

    /**
     * The intent carries only the charge id, and onCreate reads nothing else from it.
     */
    public static Intent getStartIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    public static Intent getStartIntent(Context context, FundTransferMergeData transfer) {
        // A transfer is opened through its out charge's id. Any charge of the same transfer would
        // lead to the same set, because the query drops the suffix.
        return getStartIntent(context, transfer.getOutCharge().getChargeId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("转账详情");
        // A missing extra gives null here, so replaceAll in call() throws and the error consumer
        // closes the screen.
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        final Context context = getApplicationContext();
        // The query runs inside fromCallable, so every exception it throws, including the
        // not-found one below, reaches the error consumer instead of escaping onCreate.
        addDisposable(Single.fromCallable(new Callable<UserCharge[]>() {
            @Override
            public UserCharge[] call() throws Exception {
                // The charges of one transfer share the serial before "_3", "_4" or "_29".
                String serial = chargeId.replaceAll("_[0-9]+$", "");
                // For "ab12_4" the serial is "ab12" and the pattern is "ab12_%". In SQL LIKE the
                // "_" matches any single character, so any id starting with "ab12" plus at least
                // one more character is returned. Rows with operatortype 2 are left out.
                List<UserCharge> charges = DBHelper.getInstance(context).getUserChargeDao().queryBuilder()
                        .where().like("ichargeid", serial + "_%").and().ne("operatortype", 2)
                        .query();
                // Slot 0 is the out charge (bill 4), slot 1 the in charge (bill 3) and slot 2 the
                // fee (bill 29). A later row with the same bill id overwrites an earlier one.
                UserCharge[] result = new UserCharge[3];
                for (UserCharge charge : charges) {
                    if ("4".equals(charge.getBillId())) {
                        result[0] = charge;
                    } else if ("3".equals(charge.getBillId())) {
                        result[1] = charge;
                    } else if ("29".equals(charge.getBillId())) {
                        result[2] = charge;
                    }
                }
                // The fee slot may stay null, but the out and in charges are both required.
                if (result[0] == null || result[1] == null) {
                    throw new IllegalStateException("transfer not found: " + chargeId);
                }
                return result;
            }
        }).compose(JZApp.<UserCharge[]>workerSThreadChange())
                .subscribe(new Consumer<UserCharge[]>() {
                    @Override
                    public void accept(UserCharge[] charges) {
                        // The slot order here matches show(out, in, fee).
                        show(charges[0], charges[1], charges[2]);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Any load error, including the not-found exception, is logged, shown as
                        // "record does not exist" and closes the screen.
                        logger.d("load transfer failed->", throwable);
                        showToast("转账记录不存在");
                        finish();
                    }
                }));
    }

    /**
     * The amount, date and memo come from the out charge alone. With no fee charge, the fee shows
     * a formatted 0.
     */
    private void show(UserCharge out, UserCharge in, UserCharge fee) {
        ((TextView) findViewById(R.id.transfer_out)).setText(out.getFundAccount().getAccountName());
        ((TextView) findViewById(R.id.transfer_in)).setText(in.getFundAccount().getAccountName());
        ((TextView) findViewById(R.id.transfer_money)).setText(AppUtils.formatMoney(out.getMoney()));
        ((TextView) findViewById(R.id.transfer_fee_money)).setText(AppUtils.formatMoney(fee == null ? 0 : fee.getMoney()));
        ((TextView) findViewById(R.id.transfer_date)).setText(DateUtils.format(out.getDate(), "yyyy-MM-dd"));
        ((TextView) findViewById(R.id.transfer_memo)).setText(out.getMemo());
    }
}
