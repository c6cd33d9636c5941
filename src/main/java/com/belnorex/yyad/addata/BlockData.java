package com.belnorex.yyad.addata;

/**
 * A block of the ad matrix: an image with a link.
 */
public class BlockData extends AdItem {
    /**
     * Filled from the item's "image" key; null when the key is absent.
     */
    private String image;

    public String getImage() {
        return image;
    }
}
