/*
 * Read-only wrapper around the single image string of an image-code answer.
 */
package com.lormevio.accounting.net.data;

public class ImgCodeData {
    private String image;

    public String getImage() {
        return image;
    }
}
