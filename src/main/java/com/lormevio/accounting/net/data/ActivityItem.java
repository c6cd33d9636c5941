/*
 * Read-only pair of a title and a URL for one activity entry.
 */
package com.lormevio.accounting.net.data;

public class ActivityItem {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
