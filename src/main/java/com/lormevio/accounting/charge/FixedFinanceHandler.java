/*
 * Handles fixed-income product charges. It finds the product from the charge's related id and maps
 * the bill id to a local code from 0 to 5. From that code it picks a title suffix, icon, colour
 * and new charge type. Title, icon, colour and product are stored in four maps under the same
 * charge id, which the getters read back.
 */
package com.lormevio.accounting.charge;

import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.service.DataManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class FixedFinanceHandler extends ChargeItemHandler {

    private Map<String, String> titles = new HashMap<>();
    private Map<String, String> icons = new HashMap<>();
    private Map<String, String> colors = new HashMap<>();
    private Map<String, FixedFinanceProduct> products = new HashMap<>();

    @Override
    public ChargeItemData processCharge(ChargeItemData chargeItem) {
        //this charge is 7,but the returned charge may be 9,10,11,12,13
        DataManager dataManager = DataManager.getInstance();

        // the product id is the related id without its last "_" suffix
        String relatedId = chargeItem.getRelatedId();
        // For example, p_12_3 gives p_12. An id with no underscore makes lastIndexOf return -1 and
        // substring throw StringIndexOutOfBoundsException.
        String productId = relatedId.substring(0, relatedId.lastIndexOf("_"));
        FixedFinanceProduct product = dataManager.getFixedFinanceProductService()
                .getProductById(appContext, productId).blockingGet().orNull();
        // A missing product throws before any map is written, so nothing is cached for that
        // charge.
        if (product == null) {
            throw new NoSuchElementException("No value present");
        }


        // This is the base title, and each recognised bill id appends a suffix to it.
        String title = "固收理财";
        String icon = "";
        String color = "";

        // -1 matches no case below, which marks an unrecognised bill id.
        int ffpType = -1;
        String chargeTypeText = chargeItem.getBillId();

        // A string switch throws NullPointerException on a null bill id. Only 3, 4, 15, 16, 17 and
        // 20 are recognised.
        switch (chargeTypeText) {
            case "3":
                ffpType = AccountDetailPresenter.chargeTypeZero;
                break;
            case "4":
                ffpType = AccountDetailPresenter.chargeTypeOne;
                break;
            case "15":
                ffpType = AccountDetailPresenter.chargeTypeTwo;
                break;
            case "16":
                ffpType = AccountDetailPresenter.chargeTypeThree;
                break;
            case "17":
                ffpType = AccountDetailPresenter.chargeTypeFour;
                break;
            case "20":
                ffpType = AccountDetailPresenter.chargeTypeFive;
                break;
        }
        // These codes reuse the chargeType constants only as local labels, and each case sets the
        // item's new type separately. For example, bill id 16 becomes code 3, which gives the
        // addition title, its icon, colorCornflower and type 13.
        switch (ffpType) {
            case AccountDetailPresenter.chargeTypeZero:
                title += "结算金额";
                icon = AccountDetailPresenter.iconFfpSettle;
                color = AccountDetailPresenter.colorPink;
                // Settle and principal entries both end up as type 9 and are told apart by their
                // title, icon and colour.
                chargeItem.setType(AccountDetailPresenter.chargeTypeNine);
                break;
            case AccountDetailPresenter.chargeTypeOne:
                title += "投资本金";
                icon = AccountDetailPresenter.iconFfpPrincipal;
                color = AccountDetailPresenter.colorSkyBlue;
                chargeItem.setType(AccountDetailPresenter.chargeTypeNine);
                break;
            case AccountDetailPresenter.chargeTypeTwo:
                title += "部分赎回";
                icon = AccountDetailPresenter.iconFfpRedeem;
                color = AccountDetailPresenter.colorPink;
                chargeItem.setType(AccountDetailPresenter.chargeTypeTwelve);
                break;
            case AccountDetailPresenter.chargeTypeThree:
                title += "追加购买";
                icon = AccountDetailPresenter.iconFfpAddition;
                color = AccountDetailPresenter.colorCornflower;
                chargeItem.setType(AccountDetailPresenter.chargeTypeThirteen);
                break;
            case AccountDetailPresenter.chargeTypeFour:
                title += "利息收入";
                icon = AccountDetailPresenter.iconFfpInterest;
                color = AccountDetailPresenter.colorGreen;
                chargeItem.setType(AccountDetailPresenter.chargeTypeTen);
                break;
            case AccountDetailPresenter.chargeTypeFive:
                title += "结算手续费";
                icon = AccountDetailPresenter.iconFfpFee;
                color = AccountDetailPresenter.colorFeeBlue;
                chargeItem.setType(AccountDetailPresenter.chargeTypeEleven);
                break;
        }
        // All four maps are written even for an unrecognised bill id. That case stores the base
        // title and an empty icon and colour, and leaves the item's type as it came in.
        String chargeId = chargeItem.getChargeId();
        titles.put(chargeId, title);
        icons.put(chargeId, icon);
        colors.put(chargeId, color);
        products.put(chargeId, product);
        return chargeItem;
    }

    /**
     * All getters return null for a charge id this instance has not processed.
     */
    @Override
    public String getIconName(String chargeId) {
        return icons.get(chargeId);
    }

    @Override
    public String getTitle(String chargeId) {
        return titles.get(chargeId);
    }

    public String getColor(String chargeId) {
        return colors.get(chargeId);
    }

    public FixedFinanceProduct getProduct(String chargeId) {
        return products.get(chargeId);
    }
}
