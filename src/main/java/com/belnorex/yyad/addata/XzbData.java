package com.belnorex.yyad.addata;

/**
 * A savings product: name, rate with its description and a link.
 */
public class XzbData extends AdItem {
    private String name;
    /**
     * Kept as text; XzbView joins name, rate and rateDesc with two spaces.
     */
    private String rate;
    private String rateDesc;

    public String getName() {
        return name;
    }

    public String getRate() {
        return rate;
    }

    public String getRateDesc() {
        return rateDesc;
    }

    /** The item's link, the url it opens. */
    public String getLinkUrl() {
        return getUrl();
    }
}
