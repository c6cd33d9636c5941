// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api;

import android.os.Bundle;

/** Plain text to share. */
public class TextObject extends BaseMediaObject {
    public String text;

    @Override
    void write(Bundle bundle, String prefix) {
        super.write(bundle, prefix);
        bundle.putString(prefix + "text", text);
    }

    @Override
    void read(Bundle bundle, String prefix) {
        super.read(bundle, prefix);
        text = bundle.getString(prefix + "text");
    }
}
