package com.lormevio.accounting.ad;

import com.belnorex.yyad.AdItemView;

import java.util.List;

/**
 * An app ad view that takes its items with the position they were asked for; as an ad module
 * item view it shows the items for the requested position.
 */
public interface AdView2<T> extends AdItemView<T> {
    void bind(List<T> items, String adPos);

    void setAdPos(String adPos);

    /**
     * The module's extra argument is dropped, so implementations see only the items and the
     * position.
     */
    @Override
    default void bind(List<T> items, String adPos, String extra) {
        bind(items, adPos);
    }
}
