/*
 * Turns ads into actions: requestAds wraps the ad module's callback lookup in an Observable that
 * emits once and completes, and openAd starts either an in-app screen or the web screen for an
 * ad's url.
 */
package com.lormevio.accounting.ad;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.addata.AdData;
import com.belnorex.yyad.addata.AdItem;
import com.lormevio.accounting.util.Optional;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/** Opens what an ad links to: an in-app screen for jz links, else the web page. */
public class AdActions {

    /** The ads of a position from the ad service; empty when they could not be had. */
    public static Observable<Optional<List<AdData>>> requestAds(final String adPos) {
        // The lookup starts again on each subscription; the callback's list is emitted as one
        // Optional, empty when the list is null, and the stream then completes.
        return Observable.create(new ObservableOnSubscribe<Optional<List<AdData>>>() {
            @Override
            public void subscribe(final ObservableEmitter<Optional<List<AdData>>> emitter) {
                AdManager.getAdByPosition(adPos, new AdManager.IAdDataCallback() {
                    @Override
                    public void onGetAd(List<AdData> data) {
                        emitter.onNext(Optional.ofNullable(data));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    public static void openAd(Context context, AdItem item) {
        openAd(context, item.getTitle(), item.getUrl(), item.getExtraParams());
    }

    public static void openAd(Context context, String title, String url, Map<String, String> extraArgs) {
        // A null or empty url opens nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Urls beginning with jz are parsed into an in-app screen intent; every other url, such as
        // an https one, opens in the web screen the module adapter builds with the title and extra
        // args.
        if (url.startsWith("jz")) {
            context.startActivity(AdUtils.parseJumpActivityUri(context, Uri.parse(url)));
        } else {
            context.startActivity(AdManager.getModuleAdapter().getOpenWebIntent(context, url, title, null, null, false, extraArgs));
        }
    }
}
