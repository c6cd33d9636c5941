/*
 * Shows savings products as text-only rows built from name, rate and rate description.
 */
package com.belnorex.yyad.adview;

import android.content.Context;

import com.belnorex.yyad.addata.XzbData;

/** Savings products: name with rate and its description. */
public class XzbView extends ItemRowsView<XzbData> {
    public XzbView(Context context) {
        super(context, "\u5c0f\u8d5a\u5b9d\u5e7f\u544a");
    }

    @Override
    String imageOf(XzbData item) {
        return null;
    }

    @Override
    CharSequence textOf(XzbData item) {
        // The three fields are joined with two spaces: "A", "3%", "yearly" give "A  3%  yearly".
        return item.getName() + "  " + item.getRate() + "  " + item.getRateDesc();
    }
}
