package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.service.DataManager;

import io.reactivex.Single;

/**
 * Adds money to a running fixed-term product from another account: the account pays out, the product takes it in, and its interest is worked out again.
 */
public class FixedFINProductAdditionActivity extends FixedFINProductChangeActivity {

    /**
     * The charge id may be null and is passed on to the shared base factory unchanged.
     */
    public static Intent createIntent(Context context, FixedFinanceProduct product, @Nullable String chargeId) {
        return createIntent(context, FixedFINProductAdditionActivity.class, product, chargeId);
    }

    @Override
    protected String getChangeTitle() {
        return "追加投入";
    }

    @Override
    protected boolean takesFee() {
        // The base class hides the fee row, so the fee handed to saveChange is not used here.
        return false;
    }

    @Override
    protected Single<Integer> saveChange(FundAccount account, double money, double fee, String memo) {
        // The same amount is written twice: as a record on the chosen account and as one on the
        // product's own fund. No fee record is written.
        return DataManager.getInstance().getFixedFinanceProductService().saveCharges(this, product,
                newCharge(account, money, memo), newCharge(product.getThisFund(), money, memo), null, 0);
    }
}
