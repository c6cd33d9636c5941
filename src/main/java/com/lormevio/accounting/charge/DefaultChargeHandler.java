package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;

/**
 * Charges of no own kind: balance changes (bill ids 1, 2, 27, 28) show as balance rows, records
 * of a shared book (charge type 6) as shared-book rows, everything else as an ordinary record.
 */
public class DefaultChargeHandler extends ChargeItemHandler {

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        String billId = chargeItem.getBillId();
        // Bill ids are checked first, so a balance change in a shared book still shows as a
        // balance row. A null bill id falls through.
        if ("1".equals(billId) || "2".equals(billId) || "27".equals(billId) || "28".equals(billId)) {
            chargeItem.setType(AccountDetailPresenter.chargeTypeFourteen);
        } else if (chargeItem.getSourceType() == 6) {
            chargeItem.setType(AccountDetailPresenter.chargeTypeEight);
        } else {
            chargeItem.setType(AccountDetailPresenter.chargeTypeZero);
        }
        return chargeItem;
    }
}
