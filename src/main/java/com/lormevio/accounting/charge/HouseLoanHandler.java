/*
 * Retypes a charge to 19. When a house loan is found for the charge's related id, it caches that
 * loan by charge id.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.service.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class HouseLoanHandler extends ChargeItemHandler{

    private Map<String, HouseLoan> loans = new HashMap<>();

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        chargeItem.setType(AccountDetailPresenter.chargeTypeNineteen);
        // The related id is used as the house loan's fund id for the lookup.
        HouseLoan houseLoan = DataManager.getInstance().getHouseLoanService()
                .getHouseLoanByFundId(appContext, chargeItem.getRelatedId()).blockingGet().orNull();
        // A missing house loan is not cached; the charge is still returned.
        if (houseLoan == null) {
            return chargeItem;
        }

        loans.put(chargeItem.getChargeId(), houseLoan);
        return chargeItem;
    }

    /**
     * Returns null when the lookup found nothing or the charge was never processed here.
     */
    public HouseLoan getHouseLoan(String chargeId) {
        return loans.get(chargeId);
    }

}
