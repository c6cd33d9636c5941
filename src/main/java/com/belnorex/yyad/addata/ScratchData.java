package com.belnorex.yyad.addata;

/**
 * A scratch card: cover image, the text under the cover, the prize shown after scratching and a button.
 */
public class ScratchData extends AdItem {
    /**
     * A numeric id such as 1001.0 is stored as "1001"; a fractional one keeps its decimal part.
     */
    private String id;
    private String imageUrl;
    private String scratchText;
    private String contentTitle;
    private String contentMoney;
    private String buttonText;

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getScratchText() {
        return scratchText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentMoney() {
        return contentMoney;
    }

    public String getButtonText() {
        return buttonText;
    }
}
