package com.belnorex.yyad.addata;

/**
 * A fund block: its layout type ("1", "2", "3"), the fund codes to query and its link.
 */
public class FoundationData extends AdItem {
    /**
     * A numeric type such as 2.0 is stored as "2", so compare it with "1", "2" and "3".
     */
    private String type;
    private String fundCodes;

    public String getType() {
        return type;
    }

    public String getFundCodes() {
        return fundCodes;
    }

    /** The item's link, the url it opens. */
    public String getLinkUrl() {
        return getUrl();
    }
}
