// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api;

import android.os.Bundle;

/** A piece of content in a Weibo message; it writes itself to and reads itself from a bundle under a key prefix. */
public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;

    void write(Bundle bundle, String prefix) {
        bundle.putString(prefix + "identify", identify);
        bundle.putString(prefix + "title", title);
        bundle.putString(prefix + "description", description);
        bundle.putString(prefix + "actionUrl", actionUrl);
    }

    void read(Bundle bundle, String prefix) {
        identify = bundle.getString(prefix + "identify");
        title = bundle.getString(prefix + "title");
        description = bundle.getString(prefix + "description");
        actionUrl = bundle.getString(prefix + "actionUrl");
    }

    static String kindOf(BaseMediaObject object) {
        return object == null ? null : object.getClass().getSimpleName();
    }

    static BaseMediaObject newOfKind(String kind) {
        if ("ImageObject".equals(kind)) {
            return new ImageObject();
        } else if ("TextObject".equals(kind)) {
            return new TextObject();
        } else if ("WebpageObject".equals(kind)) {
            return new WebpageObject();
        }
        return null;
    }
}
