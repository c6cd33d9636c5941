package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.service.DataManager;

import io.reactivex.Single;

/**
 * Takes part of a running fixed-term product out into another account; an optional fee is kept
 * out of the amount, so the account receives the rest. Its interest is worked out again.
 */
public class FixedFINProductRedeemActivity extends FixedFINProductChangeActivity {

    public static Intent createIntent(Context context, FixedFinanceProduct product, @Nullable String chargeId) {
        return createIntent(context, FixedFINProductRedeemActivity.class, product, chargeId);
    }

    @Override
    protected String getChangeTitle() {
        return "部分赎回";
    }

    @Override
    protected boolean takesFee() {
        // The fee row stays visible, and its value is kept out of the amount.
        return true;
    }

    @Override
    protected Single<Integer> saveChange(FundAccount account, double money, double fee, String memo) {
        // Worked example: with 1000 redeemed and a fee of 10, the product's fund and the account
        // each get a record of 990, and the fund gets a separate record of 10. With no fee above
        // zero, the third record is null.
        return DataManager.getInstance().getFixedFinanceProductService().saveCharges(this, product,
                newCharge(product.getThisFund(), money - fee, memo), newCharge(account, money - fee, memo),
                fee > 0 ? newCharge(product.getThisFund(), fee, memo) : null, 0);
    }
}
