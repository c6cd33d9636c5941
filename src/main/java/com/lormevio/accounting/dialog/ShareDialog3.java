/*
 * Shows a bottom sheet of four share buttons and, on a tap, builds a WeChat, QQ or Weibo payload
 * from the stored fields and hands it to ShareHelper with the host activity. All three
 * constructors funnel into init, which inflates the layout and wires every button to onClick. The
 * host activity comes from the constructor's context or later from setCallback or
 * showFromActivity. The webShare flag, set only by initWebShare before a tap, decides whether
 * every builder sends the web page or the local image.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belnorex.yysharelib.ShareHelper;
import com.lormevio.accounting.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * Bottom sheet with the four share targets (WeChat, moments, QQ, Weibo). Given an image path it
 * shares the image; given a title, text and url (initWebShare) it shares the web page; given only
 * a listener it just reports the chosen target. The listener hears the ShareHelper channel of
 * every tap.
 */
public class ShareDialog3 extends BaseBottomDialog implements View.OnClickListener {
    /**
     * Set only when the given context is an Activity; while null, taps still reach the listener
     * but nothing is shared.
     */
    private Activity activity;
    private ShareListener listener;
    private String imagePath;
    private String title;
    private String content;
    private String url;
    private String imageUrl;
    /**
     * False until initWebShare is called, so the title, content and url given to the web
     * constructor go unused without that call.
     */
    private boolean webShare;

    public interface ShareListener {
        void onShare(int channel);
    }

    public ShareDialog3(Context context, ShareListener listener) {
        super(context);
        this.listener = listener;
        init(context);
    }

    public ShareDialog3(Context context, String imagePath, ShareListener listener) {
        this(context, listener);
        this.imagePath = imagePath;
    }

    /**
     * Passes a null listener, so taps from this constructor are only shared, never reported.
     */
    public ShareDialog3(Context context, String title, String content, String url, String imageUrl) {
        this(context, null);
        this.title = title;
        this.content = content;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    private void init(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        setContentView(R.layout.view_share);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.share_weibo).setOnClickListener(this);
    }

    /** Shares the web page given to the constructor instead of an image. */
    public void initWebShare() {
        webShare = true;
    }

    /** The activity that hosts the share screens and receives their results. */
    public void setCallback(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Takes the activity first so that a tap made after show has a host for the share screens.
     */
    public void showFromActivity(Context context) {
        setCallback(context);
        show();
    }

    public void showShare(Context context) {
        showFromActivity(context);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            dismiss();
            return;
        }
        int channel;
        // Any id other than close and the first three buttons falls to Weibo; in the layout wired
        // here that is only share_weibo.
        if (id == R.id.share_weixin) {
            channel = ShareHelper.CHANNEL_WEIXIN;
        } else if (id == R.id.share_pengyouquan) {
            channel = ShareHelper.CHANNEL_MOMENTS;
        } else if (id == R.id.share_qq) {
            channel = ShareHelper.CHANNEL_QQ;
        } else {
            channel = ShareHelper.CHANNEL_WEIBO;
        }
        // Sharing needs a host activity and either web mode or a non-empty image path. For
        // example, the listener-only constructor leaves imagePath null, so the tap skips share and
        // only reports the channel before dismissing.
        if (activity != null && (webShare || !TextUtils.isEmpty(imagePath))) {
            share(channel);
        }
        if (listener != null) {
            listener.onShare(channel);
        }
        dismiss();
    }

    private void share(int channel) {
        switch (channel) {
            case ShareHelper.CHANNEL_WEIXIN:
            case ShareHelper.CHANNEL_MOMENTS:
                // WeChat and moments get the same message; the boolean tells ShareHelper which of
                // the two is the target.
                ShareHelper.sendToWeixin(activity, buildWeixinMessage(), channel == ShareHelper.CHANNEL_MOMENTS);
                break;
            case ShareHelper.CHANNEL_QQ:
                ShareHelper.sendToQQ(activity, buildQqParams());
                break;
            default:
                ShareHelper.sendToWeibo(activity, buildWeiboRequest());
                break;
        }
    }

    private WXMediaMessage buildWeixinMessage() {
        WXMediaMessage message;
        if (webShare) {
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = url;
            message = new WXMediaMessage(page);
            message.title = title;
            message.description = content;
        } else {
            WXImageObject image = new WXImageObject();
            image.setImagePath(imagePath);
            message = new WXMediaMessage(image);
            // Null when the image cannot be decoded, so the message then carries no thumbnail.
            message.thumbData = thumbnail(imagePath);
        }
        return message;
    }

    private Bundle buildQqParams() {
        Bundle params = new Bundle();
        if (webShare) {
            // req_type is 1 in the web branch and 5 in the image branch; the remaining keys differ
            // with it.
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", content);
            params.putString("targetUrl", url);
            // When imageUrl is null or empty, the share_logo string resource is sent in its place.
            params.putString("imageUrl", TextUtils.isEmpty(imageUrl) ? getContext().getString(R.string.share_logo) : imageUrl);
        } else {
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", imagePath);
        }
        // Added in both modes, after the branch.
        params.putString("appName", getContext().getString(R.string.app_name));
        return params;
    }

    private BaseRequest buildWeiboRequest() {
        if (webShare) {
            WebpageObject page = new WebpageObject();
            // The web page gets a fresh GUID as its identify, and the request uses the current
            // time in milliseconds as its transaction.
            page.identify = Utility.generateGUID();
            page.title = title;
            page.description = content;
            page.actionUrl = url;
            page.defaultText = title;
            WeiboMessage message = new WeiboMessage();
            message.mediaObject = page;
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = message;
            return request;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        ImageObject image = new ImageObject();
        image.imagePath = imagePath;
        message.imageObject = image;
        // Asks the installed client for the API level it supports. Below 10351 the image goes in a
        // single-message request; otherwise it goes in a multi-message request with the app name
        // as text.
        if (WeiboShareSDK.createWeiboAPI(getContext(), "\u672a\u914d\u7f6e").getWeiboAppSupportAPI() < 10351) {
            WeiboMessage single = new WeiboMessage();
            single.mediaObject = image;
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = single;
            return request;
        }
        TextObject text = new TextObject();
        text.text = getContext().getString(R.string.app_name);
        message.textObject = text;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // This request's transaction is a GUID, while the two single-message requests use the
        // current time.
        request.transaction = Utility.generateGUID();
        request.multiMessage = message;
        return request;
    }

    /** A small JPEG of the image for the WeChat message, or null when the file cannot be read. */
    private static byte[] thumbnail(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        // The width is fixed at 150 and the height keeps the aspect ratio with integer division. A
        // 600x400 image gives 150*400/600 = 100. The inner max guards against a zero width, and
        // the outer max keeps the height at least 1, so 3000x10 gives 0, raised to 1.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, Math.max(1, 150 * bitmap.getHeight() / Math.max(1, bitmap.getWidth())), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed as a JPEG at quality 80 into memory.
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
