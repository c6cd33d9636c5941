/*
 * Stateless helpers used across the ad module: dp conversion, completing image urls against the
 * domain set in AdManager.init, converting intents to and from URI strings, a connectivity check,
 * and turning an in-app link into an explicit Intent for one of the app's screens. Several of them
 * turn a failure into null, false or 0 instead of throwing.
 */
package com.belnorex.yyad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Closeable;
import java.net.URISyntaxException;

/** Small helpers of the ad module. */
public class AdUtils {

    public static void closeSilent(Closeable closeable) {
        if (closeable != null) {
            try {
                // Exceptions from close are swallowed, so this can run in a finally block without
                // replacing an earlier error.
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10dp at density
        // 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A relative image path is put under the ad service's domain; a full url is kept. */
    public static String fillImgUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String domain = AdManager.getDomain();
        // Exactly one slash joins the two: with domain d, both "img/a.png" and "/img/a.png" become
        // d + "/img/a.png". AdManager.init must have run first, or there is no domain to join.
        return url.startsWith("/") ? domain + url : domain + "/" + url;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension, which gives a height of
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String intentToUri(Intent intent) {
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public static Intent uriToIntent(String uri) {
        try {
            return Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            AdManager.logE("uriToIntent failed: " + uri, e);
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * An in-app link (jz://host/com.lormevio.accounting.jz.SettingActivity?key=value) opens the
     * screen its path names, with the query values as string extras; a name starting with "jz."
     * is taken relative to the app's package.
     */
    public static Intent parseJumpActivityUri(Context context, Uri uri) {
        String path = uri.getPath();
        String page = path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(page)) {
            // For example, path "/jz.SettingActivity" in package p becomes class
            // p.jz.SettingActivity; without a path the intent has no component. For a query name
            // given twice, only its first value becomes the extra.
            String className = page.startsWith("jz.") ? context.getPackageName() + "." + page : page;
            intent.setComponent(new ComponentName(context, className));
        }
        for (String name : uri.getQueryParameterNames()) {
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        return intent;
    }
}
