package com.belnorex.yyad.addata;

/**
 * A grid cell: an image with a link.
 */
public class GridData extends AdItem {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    /** The item's link, the url it opens. */
    public String getLinkUrl() {
        return getUrl();
    }
}
