// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api;

import android.os.Bundle;

/** A message with text and an image. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;

    public Bundle toBundle(Bundle bundle) {
        bundle.putBoolean("_weibo_message_has_text", textObject != null);
        if (textObject != null) {
            textObject.write(bundle, "_weibo_message_text_");
        }
        bundle.putBoolean("_weibo_message_has_image", imageObject != null);
        if (imageObject != null) {
            imageObject.write(bundle, "_weibo_message_image_");
        }
        return bundle;
    }

    public WeiboMultiMessage toObject(Bundle bundle) {
        textObject = null;
        imageObject = null;
        if (bundle.getBoolean("_weibo_message_has_text")) {
            textObject = new TextObject();
            textObject.read(bundle, "_weibo_message_text_");
        }
        if (bundle.getBoolean("_weibo_message_has_image")) {
            imageObject = new ImageObject();
            imageObject.read(bundle, "_weibo_message_image_");
        }
        return this;
    }
}
