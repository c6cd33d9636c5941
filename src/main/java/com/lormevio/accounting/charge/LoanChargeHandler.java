/*
 * Retypes a charge to 20 and derives a loan title, icon name and colour from its bill id. It keeps
 * no per-charge cache, so callers pass the item itself to each getter.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;

public class LoanChargeHandler extends ChargeItemHandler{


    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        chargeItem.setType(AccountDetailPresenter.chargeTypeTwenty);
        return chargeItem;
    }

    /**
     * Bill ids 38/41 and 39/42 share titles, and a null bill id throws in the string switch. Bill
     * id 4, although the icon and colour methods handle it, falls to the default title.
     */
    public String getLoanTypeTitle(ChargeItemData chargeItem) {
        String title;
        String typeText = chargeItem.getBillId();
        switch (typeText){
            case "38":
            case "41":
                title = "借呗还本金";
                break;
            case "39":
            case "42":
                title = "借呗利息还款";
                break;
            case "43":
                title = "借呗手续费支出";
                break;
            case "3":
                title =  "借呗借款";
                break;
            default:
                title = "未知类型";
        }
        return title;
    }

    /**
     * Only bill ids 3 and 4 get the fixed icon, and others keep the item's own icon.
     */
    public String getLoanIconName(ChargeItemData chargeItemData) {
        String icon;
        if("4".equals(chargeItemData.getBillId())||"3".equals(chargeItemData.getBillId())) {
            icon = "bt_jiechu";
        } else {
            icon = chargeItemData.getIcon();
        }
        return icon;
    }


    /**
     * This uses the same split as the icon: 3 and 4 get a fixed ARGB colour, and others keep the
     * item's colour.
     */
    public String getLoanColor(ChargeItemData chargeItemData) {
        String chargeColor;
        if ("4".equals(chargeItemData.getBillId())||"3".equals(chargeItemData.getBillId())){
            chargeColor = "#ff999999";
        } else {
            chargeColor = chargeItemData.getColor();
        }
        return chargeColor;
    }
}
