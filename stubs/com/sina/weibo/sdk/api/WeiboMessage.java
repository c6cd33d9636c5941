// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api;

import android.os.Bundle;

/** A message with one piece of content. */
public class WeiboMessage {
    public BaseMediaObject mediaObject;

    public Bundle toBundle(Bundle bundle) {
        bundle.putString("_weibo_message_media_kind", BaseMediaObject.kindOf(mediaObject));
        if (mediaObject != null) {
            mediaObject.write(bundle, "_weibo_message_media_");
        }
        return bundle;
    }

    public WeiboMessage toObject(Bundle bundle) {
        mediaObject = BaseMediaObject.newOfKind(bundle.getString("_weibo_message_media_kind"));
        if (mediaObject != null) {
            mediaObject.read(bundle, "_weibo_message_media_");
        }
        return this;
    }
}
