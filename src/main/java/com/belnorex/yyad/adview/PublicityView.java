/*
 * Shows article-style ad items as rows by giving ItemRowsView each item's image url and text.
 */
package com.belnorex.yyad.adview;

import android.content.Context;

import com.belnorex.yyad.addata.PublicityData;

/** Article-style ads. */
public class PublicityView extends ItemRowsView<PublicityData> {
    public PublicityView(Context context) {
        // Hands the parent its fixed title string for this kind of ad.
        super(context, "\u8f6f\u6587\u5e7f\u544a");
    }

    @Override
    String imageOf(PublicityData item) {
        return item.getImageUrl();
    }

    @Override
    CharSequence textOf(PublicityData item) {
        return item.getText();
    }
}
