package com.belnorex.yyad.addata;

/**
 * A list row: an icon and a text.
 */
public class ListData extends AdItem {
    /**
     * Null when absent; ItemRowsView-style rows would then show text only.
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
