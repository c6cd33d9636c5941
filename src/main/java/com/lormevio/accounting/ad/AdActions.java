package com.lormevio.accounting.ad;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.addata.AdItem;

import java.util.Map;

/** Opens what an ad links to: an in-app screen for jz links, else the web page. */
public class AdActions {
    public static void openAd(Context context, AdItem item) {
        openAd(context, item.getTitle(), item.getUrl(), item.getExtraParams());
    }

    public static void openAd(Context context, String title, String url, Map<String, String> extraArgs) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (url.startsWith("jz")) {
            context.startActivity(AdUtils.parseJumpActivityUri(context, Uri.parse(url)));
        } else {
            context.startActivity(AdManager.getModuleAdapter().getOpenWebIntent(context, url, title, null, null, false, extraArgs));
        }
    }
}
