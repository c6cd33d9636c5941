package com.belnorex.yyad;

import java.util.List;

/**
 * A view that shows the items of one ad. adPos is the position the ads were requested for; extra
 * is the ad's own setting (a show count or style) that some views read.
 */
public interface AdItemView<T> {
    /**
     * items may come from any AdItem kind; extra is null when the ad has no setting.
     */
    void bind(List<T> items, String adPos, String extra);
}
