/*
 * Declares the services the ad module calls on its host: JSON decoding and encoding, HTTP requests
 * that return the raw response stream, image loading into views with cancellation by view or by
 * tag, skin lookups, app identity, user state, navigation and event recording. The ad views shown
 * reach it through AdManager.getModuleAdapter() on each action, so answers such as the login state
 * are read fresh every time.
 */
package com.belnorex.yyad;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * What the ad module needs from its host app: JSON, HTTP, images, skin, app info, navigation and
 * event recording.
 */
public interface YYAdModuleAdapter {
    boolean isDevDomain();

    <T> T decodeJson(InputStream stream, Type type) throws IOException;

    <T> T decodeJson(byte[] data, Type type) throws IOException;

    <T> void encodeJson(OutputStream stream, T data);

    /** method 1 posts params as a form; any other value sends them as query parameters. */
    InputStream httpQuery(int method, String url, Map<String, Object> params) throws IOException;

    void loadImageToView(String url, ImageView view, int placeholder, Object tag);

    void loadImageToView(String url, ImageView view, int placeholder, Object tag, float cornerRadius, Runnable doWhenFinished);

    void cancelLoadImage(ImageView view);

    void cancelLoadImageByTag(Object tag);

    Integer getSkinColor(Context context, String colorName);

    Drawable getSkinDrawable(Context context, String drawableName);

    String getSource(Context context);

    String getChannel(Context context);

    String getVersion(Context context);

    String getServiceAdPos();

    boolean canShare(Context context);

    boolean isCurrentUserRegistered(Context context);

    /**
     * Returns the intent instead of starting it; the caller launches it.
     */
    Intent getOpenWebIntent(Context context, String url, String title, String content, String imageUrl,
                            boolean taskDraw, Map<String, String> extraArgs);

    void gotoLogin(Context context);

    void recordEvent(Context context, String category, String action, String label, String extra);

    void gotoBindPhone(Context context, boolean updatePhone);

    void gotoTopicDetail(Context context, String topicId);
}
