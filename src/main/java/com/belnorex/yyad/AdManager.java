package com.belnorex.yyad;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnorex.yyad.addata.AdData;
import com.belnorex.yyad.addata.AdItem;
import com.belnorex.yyad.model.ApiResponse;
import com.belnorex.yyad.utils.JsonRequestTask;
import com.belnorex.yyad.utils.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Entry of the ad module: the host app sets its adapter and the ad service's domain at start;
 * ads are asked for by position and opened through the host's web page.
 */
public class AdManager {
    private static final String TAG = "YYAd";
    private static Context appContext;
    private static YYAdModuleAdapter moduleAdapter;
    private static String domain;

    /**
     * Must be called before any other method here; they read these fields without checking.
     */
    public static void init(Context context, YYAdModuleAdapter adapter, String adDomain) {
        appContext = context.getApplicationContext();
        moduleAdapter = adapter;
        domain = adDomain;
    }

    public static Context getContext() {
        return appContext;
    }

    public static YYAdModuleAdapter getModuleAdapter() {
        return moduleAdapter;
    }

    public static String getDomain() {
        return domain;
    }

    public static String getServiceAdPos() {
        return moduleAdapter.getServiceAdPos();
    }

    public static void logE(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public interface IAdDataCallback {
        /** The ads of the position, or null when they could not be had. */
        void onGetAd(List<AdData> data);
    }

    /** Asks the ad service for the ads of a position; the callback runs on the main thread. */
    public static void getAdByPosition(final String pos, final IAdDataCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("adPos", pos);
        // source, channel and version come from the host through its adapter on every request.
        params.put("source", moduleAdapter.getSource(appContext));
        params.put("channel", moduleAdapter.getChannel(appContext));
        params.put("version", moduleAdapter.getVersion(appContext));
        new JsonRequestTask<ApiResponse<List<Map<String, Object>>>>(
                new TypeToken<ApiResponse<List<Map<String, Object>>>>() {
                }.getType(), domain + "/api/ad/queryAdByPos", params) {
            @Override
            protected void onPostExecute(ApiResponse<List<Map<String, Object>>> response) {
                if (response == null || !response.isSuccess()) {
                    logE("getAdByPosition failed, pos=" + pos, null);
                    // Failures come back as null, never as an empty list, so callers can tell "no
                    // answer" from "no ads".
                    callback.onGetAd(null);
                } else {
                    callback.onGetAd(toAdList(response.getData()));
                }
            }

            @Override
            protected void onError(Throwable e) {
                logE("getAdByPosition failed, pos=" + pos, e);
                callback.onGetAd(null);
            }
        }.execute();
    }

    /** Reads the ads of an answer; null stays null. */
    static List<AdData> toAdList(List<Map<String, Object>> raw) {
        if (raw == null) {
            return null;
        }
        // Keeps the service's order, one AdData for each map.
        List<AdData> ads = new ArrayList<>(raw.size());
        for (Map<String, Object> item : raw) {
            ads.add(AdData.fill(AdData.class, item));
        }
        return ads;
    }

    /** Drops the ads whose show time has not begun or is over. */
    public static void checkAdDate(List<AdData> ads, String pos) {
        long now = System.currentTimeMillis();
        Iterator<AdData> it = ads.iterator();
        while (it.hasNext()) {
            AdData ad = it.next();
            // A start or end of 0 or less means no limit on that side; the exact start and end
            // instants still show.
            if ((ad.getStartTime() > 0 && now < ad.getStartTime()) || (ad.getEndTime() > 0 && now > ad.getEndTime())) {
                it.remove();
            }
        }
    }

    /**
     * Opens an item's link: an in-app link (jz...) opens that screen, any other opens the host's
     * web page, which may share it with the given title and image.
     */
    public static void openAdAndShare(Context context, AdItem item, String title, String imageUrl) {
        String url = item.getUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Any url beginning with "jz" counts as an in-app link and never reaches the web page.
        if (url.startsWith("jz")) {
            context.startActivity(AdUtils.parseJumpActivityUri(context, Uri.parse(url)));
            return;
        }
        Intent intent = moduleAdapter.getOpenWebIntent(context, url, title, null,
                AdUtils.fillImgUrl(imageUrl), false, item.getExtraParams());
        context.startActivity(intent);
    }

    /** Opens the link of an ad's theme title ("more"). */
    public static void openTitleAd(Context context, AdItem item) {
        openAdAndShare(context, item, item.getTitle(), null);
    }

    /** Gives the image the height its picture needs at the image's width. */
    public static void updateImgHeight(ImageView image) {
        Drawable drawable = image.getDrawable();
        int width = image.getWidth();
        // Before layout the width is 0, so this must run after the view is measured and the
        // picture is set.
        if (drawable == null || width <= 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = image.getLayoutParams();
        // Keeps the picture's aspect ratio, e.g. width 1080 and a 600×300 picture give 1080 × 300
        // / 600 = 540; the division truncates.
        params.height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        image.setLayoutParams(params);
    }
}
