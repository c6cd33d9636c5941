package com.belnorex.yyad.addata;

/**
 * A third-party feed ad: image, text, link and its display style.
 */
public class YouDaoData extends AdItem {
    private String imageUrl;
    private String text;
    /**
     * Not read by YouDaoView, whose constructor argument picks the image size.
     */
    private String style;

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

    public String getStyle() {
        return style;
    }
}
