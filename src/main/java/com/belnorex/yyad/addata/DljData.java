package com.belnorex.yyad.addata;

import com.belnorex.yyad.AdType;

/**
 * A loan product: icon, name, amount with its explanation, two opinions and a button.
 */
public class DljData extends AdItem {
    private String imageUrl;
    private String name;
    private String num;
    private String numExplain;
    private String opinion1;
    private String opinion2;
    private String buttonText;

    public String getImageUrl() {
        return imageUrl;
    }

    /** The item's link, the url it opens. */
    public String getLinkUrl() {
        return getUrl();
    }

    public String getName() {
        return name;
    }

    public String getNum() {
        return num;
    }

    public String getNumExplain() {
        return numExplain;
    }

    public String getOpinion1() {
        return opinion1;
    }

    public String getOpinion2() {
        return opinion2;
    }

    public String getButtonText() {
        return buttonText;
    }

    /** DLJ_H or DLJ_V, from the ad the item belongs to. */
    public AdType getAdType() {
        return adType;
    }
}
