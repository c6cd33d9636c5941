/*
 * Base for per-type charge processors: processCharge rewrites one item and may cache data that is
 * later read back by charge id.
 */
package com.lormevio.accounting.charge;

import android.content.Context;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.JZApp;

public abstract class ChargeItemHandler {

    protected Context appContext = JZApp.getAppContext();

    public abstract ChargeItemData processCharge(ChargeItemData chargeItem);

    /**
     * By default there is no icon or title.
     */
    public String getIconName(String chargeId) {
        return null;
    }

    public String getTitle(String chargeId) {
        return null;
    }
}
