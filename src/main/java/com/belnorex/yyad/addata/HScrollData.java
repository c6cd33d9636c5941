package com.belnorex.yyad.addata;

/**
 * A card in a horizontally scrolling row: an image with a link.
 */
public class HScrollData extends AdItem {
    /**
     * Read from the "imageUrl" key; null when the item has none.
     */
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }
}
