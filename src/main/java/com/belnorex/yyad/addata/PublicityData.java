package com.belnorex.yyad.addata;

/**
 * An article-style ad: image, text and a link.
 */
public class PublicityData extends AdItem {
    private String imageUrl;
    private String text;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    /** The item's link, the url it opens. */
    public String getLinkUrl() {
        return getUrl();
    }
}
