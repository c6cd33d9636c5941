/*
 * Read-only wrapper around one url string for an image.
 */
package com.lormevio.accounting.net.data;

public class ImageUrlData {
    private String url;

    public String getUrl() {
        return url;
    }
}
