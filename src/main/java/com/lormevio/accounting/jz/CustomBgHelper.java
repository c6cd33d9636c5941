package com.lormevio.accounting.jz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.lormevio.accounting.util.AppUtils;

import java.io.InputStream;

/**
 * Loads the user's own background picture, scaled down to about the screen's size.
 */
public class CustomBgHelper {

    /**
     * The picture at uri as a drawable; null when it cannot be read.
     */
    public static Drawable loadDrawable(Context context, Uri uri) {
        InputStream is = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, bounds);
            AppUtils.closeQuietly(is);

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= metrics.widthPixels
                    && bounds.outHeight / (sample * 2) >= metrics.heightPixels) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            is = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        } finally {
            AppUtils.closeQuietly(is);
        }
    }
}
