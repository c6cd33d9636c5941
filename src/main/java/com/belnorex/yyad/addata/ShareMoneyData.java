package com.belnorex.yyad.addata;

/**
 * A "recommend and earn" ad: image, text, reward and a link.
 */
public class ShareMoneyData extends AdItem {
    private String imageUrl;
    private String text;
    /**
     * May be null; ShareMoneyView then shows only the text, without the reward.
     */
    private String money;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public String getMoney() {
        return money;
    }

    /** The item's link, the url it opens. */
    public String getLinkUrl() {
        return getUrl();
    }
}
