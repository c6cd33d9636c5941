/*
 * Shows third-party feed ads as image and text rows; unlike YouDaoView it takes no style and keeps
 * the parent's default image height.
 */
package com.belnorex.yyad.adview;

import android.content.Context;

import com.belnorex.yyad.addata.YouDaoData;

/** Several third-party feed ads, one row each. */
public class YouDaoListView extends ItemRowsView<YouDaoData> {
    public YouDaoListView(Context context) {
        super(context, "\u6709\u9053\u5e7f\u544a");
    }

    @Override
    String imageOf(YouDaoData item) {
        return item.getImageUrl();
    }

    @Override
    CharSequence textOf(YouDaoData item) {
        return item.getText();
    }
}
