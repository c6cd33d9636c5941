/*
 * Supplies the ad module with app services through its adapter interface. These cover JSON
 * decoding and encoding with the app's jsoniter config, HTTP calls on the shared OkHttp client and
 * Glide image loading. They also cover skin colors and drawables, source and channel info, and
 * intents or activity launches for web pages, login, phone binding and topics. Image loads given a
 * tag are recorded in viewsByTag, so cancelLoadImageByTag can later clear every view loaded under
 * that tag.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.TopicDetailActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;
import com.belnorex.yyad.AdManager;
import com.belnorex.yyad.AdUtils;
import com.belnorex.yyad.YYAdModuleAdapter;
import com.belnorex.yyad.utils.GlideCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.skin.core.SkinManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JZAdAdapter implements YYAdModuleAdapter {
    /**
     * Views loaded under each tag, held weakly so a recorded view can still be garbage collected.
     * A view loaded twice with one tag is listed twice, and entries leave only through
     * cancelLoadImageByTag.
     */
    private Map<Object, List<WeakReference<ImageView>>> viewsByTag = new HashMap<>();

    @Override
    public boolean isDevDomain() {
        // Both literals are identical, so this returns false.
        return !"https://api.example".equals("https://api.example");
    }

    @Override
    public <T> T decodeJson(InputStream stream, Type type) throws IOException {
        byte[] content = AppUtils.readStream(stream);
        // Reads the whole stream into a byte array before parsing, so the full body sits in memory
        // at once.
        return (T) JsonIterator.deserialize(JZApp.getJsoniterConfig(), content, TypeLiteral.create(type));
    }

    @Override
    public <T> T decodeJson(byte[] data, Type type) throws IOException {
        // The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException where
        // the caller uses the result, not here.
        return (T) JsonIterator.deserialize(JZApp.getJsoniterConfig(), data, TypeLiteral.create(type));
    }


    @Override
    public <T> void encodeJson(OutputStream stream, T data) {
        JsonStream.serialize(data, stream);
    }

    @Override
    public InputStream httpQuery(int method, String url, Map<String, Object> params) throws IOException {
        // Stays null for a null or empty url, which skips the request entirely.
        InputStream result = null;
        if (!TextUtils.isEmpty(url)) {
            OkHttpClient okClient = JZApp.getOkHttpClient();
            Uri uri = Uri.parse(AppUtils.prependApiHost(url));
            Request request;
            // A method code of 1 sends a form-encoded POST; any other value sends a GET with the
            // params appended as query parameters.
            if (method == 1) {
                // POST
                FormBody.Builder formBuilder = new FormBody.Builder();
                if (params != null && params.size() > 0) {
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        // Null values are dropped rather than sent as the text null.
                        if (param.getValue() != null) {
                            formBuilder.add(param.getKey(), String.valueOf(param.getValue()));
                        }
                    }
                }
                request = new Request.Builder()
                        .url(uri.toString())
                        .post(formBuilder.build())
                        .build();
            } else {
                if (params != null && params.size() > 0) {
                    Uri.Builder builder = uri.buildUpon();
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        if (param.getValue() != null) {
                            // For example, params {a=1, b=null} append only ?a=1 to the url.
                            builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
                        }
                    }
                    uri = builder.build();
                }
                request = new Request.Builder()
                        .url(uri.toString())
                        .get()
                        .build();
            }
            // execute blocks the calling thread and throws IOException on network failure, which
            // propagates to the caller.
            Response response = okClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // The response is left open on success: the caller owns the returned stream, and
                // closing it releases the connection. Non-2xx responses are closed here and yield
                // null.
                result = response.body().byteStream();
            } else {
                AdUtils.closeSilent(response);
            }
        }
        return result;
    }

    @Override
    public void loadImageToView(String url, ImageView view, int placeholder, Object tag) {
        loadImageToView(url, view, placeholder, tag, 0, null);
    }

    @Override
    public void loadImageToView(String url, ImageView view, int placeholder, Object tag, float cornerRadius, final Runnable doWhenFinished) {
        // Nothing is loaded or recorded when the url is empty or GlideCompat reports that the view
        // cannot take a request.
        if (!TextUtils.isEmpty(url) && GlideCompat.canDoRequest(view)) {
            RequestBuilder<Drawable> request = Glide.with(view.getContext()).load(url);
            // Zero means unset for both placeholder and cornerRadius. The placeholder doubles as
            // the error image. The radius is truncated to whole pixels, so 4.7 rounds the corners
            // by 4.
            if (placeholder != 0 || cornerRadius != 0) {
                RequestOptions options = new RequestOptions();
                if (placeholder != 0) {
                    options = options.placeholder(placeholder).error(placeholder);
                }
                if (cornerRadius != 0) {
                    options = options.transform(new RoundedCorners((int) cornerRadius));
                }
                request = request.apply(options);
            }
            if (doWhenFinished == null) {
                request.into(view);
            } else {
                // With a callback, a custom target runs doWhenFinished only after the drawable is
                // set. onResourceReady is not called when the load fails, so the callback does not
                // run then.
                request.into(new DrawableImageViewTarget(view) {
                    @Override
                    public void onResourceReady(@android.support.annotation.NonNull Drawable resource,
                                  @android.support.annotation.Nullable Transition<? super Drawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        doWhenFinished.run();
                    }
                });
            }
            // Recording happens after the request is issued, so only views that actually started a
            // load are tracked.
            if (tag != null) {
                List<WeakReference<ImageView>> views = viewsByTag.get(tag);
                if (views != null) {
                    views.add(new WeakReference<>(view));
                } else {
                    views = new ArrayList<>();
                    views.add(new WeakReference<>(view));
                    viewsByTag.put(tag, views);
                }
            }
        }
    }

    @Override
    public void cancelLoadImage(ImageView view) {
        Glide.with(view.getContext().getApplicationContext()).clear(view);
    }

    @Override
    public void cancelLoadImageByTag(Object tag) {
        List<WeakReference<ImageView>> viewList = viewsByTag.get(tag);
        if (viewList != null) {
            for (WeakReference<ImageView> ref : viewList) {
                ImageView view = ref.get();
                // References whose view has been collected are skipped. Live ones are cleared and
                // their references emptied before the whole tag entry is removed.
                if (view != null) {
                    Glide.with(view.getContext().getApplicationContext()).clear(view);
                    ref.clear();
                }
            }
            viewsByTag.remove(tag);
        }
    }

    @Override
    public Integer getSkinColor(Context context, String colorName) {
        return SkinManager.getInstance().getResourceManager().getColor(colorName);
    }

    @Override
    public Drawable getSkinDrawable(Context context, String drawableName) {
        Drawable result = null;
        // Any exception from the skin lookup is logged and turned into a null result.
        try {
            result = SkinManager.getInstance().getResourceManager().getDrawable(drawableName);
        } catch (Exception ex) {
            AdManager.logE("JZAdAdapter getSkinDrawable failed!, drawableName=" + drawableName, null);
        }
        return result;
    }

    @Override
    public String getSource(Context context) {
        // Concatenating with an empty string turns whatever getSource returns into a String.
        return "" + AppUtils.getSourceInfo(context).getSource();
    }

    @Override
    public String getChannel(Context context) {
        return AppUtils.getSourceInfo(context).umengChannel;
    }

    @Override
    public String getVersion(Context context) {
        // Returns a fixed string rather than reading it from the context.
        return "4.2.1";
    }

    @Override
    public String getServiceAdPos() {
        return "service";
    }

    @Override
    public boolean canShare(Context context) {
        // Sharing is turned off in builds where HIDE_SOCIAL_ENTRIES is set.
        return !BuildConfig.HIDE_SOCIAL_ENTRIES;
    }

    @Override
    public boolean isCurrentUserRegistered(Context context) {
        return JZApp.getCurrentUser().isUserRegistered();
    }

    @Override
    public Intent getOpenWebIntent(Context context, String url,
                                   String title, String content,
                                   String imageUrl, boolean taskDraw,
                                   Map<String, String> extraArgs) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_TITLE", title);
        intent.putExtra("WEBPAGE_CONTENT", content);
        // taskDraw is stored as the text true or false, not as a boolean extra, so readers must
        // parse a string.
        intent.putExtra("WEBPAGE_DRAW", String.valueOf(taskDraw));
        intent.putExtra("WEBPAGE_IMAGE", imageUrl);
        // Extra arguments are written after the fixed keys, so an entry named WEBPAGE_URL or
        // similar replaces the value set above.
        if (extraArgs != null && extraArgs.size() > 0) {
            for (Map.Entry<String, String> entry : extraArgs.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return intent;
    }

    @Override
    public void gotoLogin(Context context) {
        context.startActivity(LoginsActivity.createIntentWithNormalJump(context, LoginsActivity.LOGIN_TAB, false));
    }

    @Override
    public void recordEvent(Context context, String category, String action, String label, String extra) {
        // A null or empty label records an unlabeled event, and extra is then dropped.
        if (TextUtils.isEmpty(label)) {
            EventTracker.trackEvent(context, category, action);
        } else {
            EventTracker.trackLabeledEvent(context, category, action, label, extra);
        }
    }

    @Override
    public void gotoBindPhone(Context context, boolean updatePhone) {
        // updatePhone selects mode 3, and otherwise mode 1, for the bind screen.
        context.startActivity(BindInputPhoneActivity.createIntent(context, updatePhone ? 3 : 1));
    }

    @Override
    public void gotoTopicDetail(Context context, String topicId) {
        context.startActivity(TopicDetailActivity.createIntent(context, topicId));
    }
}
