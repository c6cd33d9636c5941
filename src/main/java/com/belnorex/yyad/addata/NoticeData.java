package com.belnorex.yyad.addata;

/**
 * A notice line: an icon and a text.
 */
public class NoticeData extends AdItem {
    /**
     * Null when the JSON lacks "iconUrl"; fill sets only present keys.
     */
    private String iconUrl;
    private String text;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getText() {
        return text;
    }
}
