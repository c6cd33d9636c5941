// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/** An image to share, given as a file path or as encoded image data. */
public class ImageObject extends BaseMediaObject {
    public String imagePath;
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    void write(Bundle bundle, String prefix) {
        super.write(bundle, prefix);
        bundle.putString(prefix + "imagePath", imagePath);
        bundle.putByteArray(prefix + "imageData", imageData);
    }

    @Override
    void read(Bundle bundle, String prefix) {
        super.read(bundle, prefix);
        imagePath = bundle.getString(prefix + "imagePath");
        imageData = bundle.getByteArray(prefix + "imageData");
    }
}
