// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/** A web page to share, with a thumbnail. */
public class WebpageObject extends BaseMediaObject {
    public String defaultText;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    @Override
    void write(Bundle bundle, String prefix) {
        super.write(bundle, prefix);
        bundle.putString(prefix + "defaultText", defaultText);
        bundle.putByteArray(prefix + "thumbData", thumbData);
    }

    @Override
    void read(Bundle bundle, String prefix) {
        super.read(bundle, prefix);
        defaultText = bundle.getString(prefix + "defaultText");
        thumbData = bundle.getByteArray(prefix + "thumbData");
    }
}
