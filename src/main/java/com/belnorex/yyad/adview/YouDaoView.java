package com.belnorex.yyad.adview;

import android.content.Context;

import com.belnorex.yyad.addata.YouDaoData;

/** One third-party feed ad; style "1" shows it with a large image, any other with a small one. */
public class YouDaoView extends ItemRowsView<YouDaoData> {
    private final String style;

    public YouDaoView(Context context, String style) {
        super(context, "\u6709\u9053\u5e7f\u544a");
        this.style = style;
    }

    @Override
    String imageOf(YouDaoData item) {
        return item.getImageUrl();
    }

    @Override
    CharSequence textOf(YouDaoData item) {
        return item.getText();
    }

    @Override
    int imageHeightDp() {
        // Only the exact string "1" gives the 120dp image; null or any other style uses the 48dp
        // default.
        return "1".equals(style) ? 120 : 48;
    }
}
