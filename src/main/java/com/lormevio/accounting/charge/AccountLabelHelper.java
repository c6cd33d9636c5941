package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Transfer charges: shown as transfer rows, each labelled "out account转入in account" from the
 * transfer's two sides, cached by charge id.
 */
public class AccountLabelHelper extends ChargeItemHandler {

    /**
     * Only transfers with both sides get a label; getLabel returns null for any other charge id.
     */
    private Map<String, String> labels = new HashMap<>();

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        // The type is set before the lookup, so a transfer missing a side is still shown as a
        // transfer row.
        chargeItem.setType(AccountDetailPresenter.chargeTypeOne);
        // Blocks the calling thread until the repository answers.
        UserCharge[] charges = DataManager.getInstance().getChargeRepository()
                .getTransferCharges(appContext, chargeItem.getChargeId()).blockingGet();
        // [0] the out charge, [1] the in charge; a transfer missing a side gets no label.
        if (charges[0] != null && charges[1] != null) {
            labels.put(chargeItem.getChargeId(), charges[0].getFundAccount().getAccountName() + "转入"
                    + charges[1].getFundAccount().getAccountName());
        }
        return chargeItem;
    }

    public String getLabel(String chargeId) {
        return labels.get(chargeId);
    }
}
