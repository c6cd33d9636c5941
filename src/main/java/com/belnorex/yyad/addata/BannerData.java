/*
 * Holds the fields of one banner slide on top of the shared AdItem fields; the class defines only
 * getters, so none of its own code changes these values.
 */
package com.belnorex.yyad.addata;

/**
 * A banner slide: a full image, or a card with label, title, money figures and memo.
 */
public class BannerData extends AdItem {
    private String bannerImage;
    private String image;
    private String label;
    private String desc;
    private String memo;
    /**
     * The money figure, its description and its unit are all kept as text and returned as stored.
     */
    private String money;
    private String moneyDesc;
    private String moneyUnit;

    public String getBannerImage() {
        return bannerImage;
    }

    public String getImage() {
        return image;
    }

    public String getLabel() {
        return label;
    }

    public String getDesc() {
        return desc;
    }

    public String getMemo() {
        return memo;
    }

    public String getMoney() {
        return money;
    }

    public String getMoneyDesc() {
        return moneyDesc;
    }

    public String getMoneyUnit() {
        return moneyUnit;
    }
}
