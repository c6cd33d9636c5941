/*
 * Shows reward ads as rows whose text joins the item text and the reward, and opens an item only
 * for a registered user, sending anyone else to gotoLogin.
 */
package com.belnorex.yyad.adview;

import android.content.Context;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.addata.ShareMoneyData;

/** "Recommend and earn" ads; only a registered user can take part, others are sent to sign in. */
public class ShareMoneyView extends ItemRowsView<ShareMoneyData> {
    public ShareMoneyView(Context context) {
        super(context, "\u63a8\u8350\u8d5a\u94b1");
    }

    @Override
    String imageOf(ShareMoneyData item) {
        return item.getImageUrl();
    }

    @Override
    CharSequence textOf(ShareMoneyData item) {
        // With no reward the text stands alone; otherwise two spaces separate them, so text
        // "Invite" and money "5" give "Invite  5".
        return item.getMoney() == null ? item.getText() : item.getText() + "  " + item.getMoney();
    }

    @Override
    void open(ShareMoneyData item) {
        if (AdManager.getModuleAdapter().isCurrentUserRegistered(getContext())) {
            super.open(item);
        } else {
            AdManager.getModuleAdapter().gotoLogin(getContext());
        }
    }
}
