package com.belnorex.yyad.addata;

import com.belnorex.yyad.AdType;

import java.util.Map;

/**
 * One item of an ad, with the theme title shown above the ad, its link and its sort order.
 * Items are ordered by sortIndex, smaller first.
 */
public class AdItem implements Comparable<AdItem> {
    private String title;
    private String moreText;
    private String url;
    private boolean showTitle;
    private int sortIndex;
    /**
     * Transient, so fill never reads it from JSON; it is set only through setExtraParams.
     */
    private transient Map<String, String> extraParams;
    /**
     * Package-private and transient: set by AdData.getItems from the ad's type, never from item
     * JSON.
     */
    transient AdType adType;

    public String getTitle() {
        return title;
    }

    public String getMoreText() {
        return moreText;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    @Override
    public int compareTo(AdItem other) {
        return Integer.compare(sortIndex, other.sortIndex);
    }
}
