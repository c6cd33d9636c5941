/*
 * Read-only answer to an icon upload: one iconUrl string.
 */
package com.lormevio.accounting.net.data;

public class IconUploadResult {
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }
}
