package com.belnorex.yysharelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lormevio.accounting.third.QQEntryBaseActivity;
import com.lormevio.accounting.third.WBShareBaseActivity;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares to WeChat, QQ and Weibo. WeChat goes straight through its SDK; QQ and Weibo run in the
 * app's entry screens, started for a result whose extras say which channel (EXTRA_CHANNEL) ended
 * how (EXTRA_RESULT); handleActivityResult hands that to a ShareCallback.
 */
public class ShareHelper {
    /**
     * The same id is used for sharing and for WeChat sign-in, in both createWXAPI and registerApp.
     */
    public static final String WX_APP_ID = "\u672a\u914d\u7f6e";
    /**
     * Shared by QQ and Weibo sharing. It differs from ThirdLoginManager.REQUEST_LOGIN, so each
     * handleActivityResult takes only its own results.
     */
    public static final int REQUEST_SHARE = 0x5a1;

    public static final String EXTRA_CHANNEL = "share_channel";
    public static final String EXTRA_RESULT = "share_result";
    public static final String EXTRA_ERROR = "share_error";

    /**
     * Channel values read from EXTRA_CHANNEL. -1 is reported when no channel came back.
     */
    public static final int CHANNEL_WEIXIN = 0;
    public static final int CHANNEL_MOMENTS = 1;
    public static final int CHANNEL_WEIBO = 2;
    public static final int CHANNEL_QQ = 3;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;

    public interface ShareCallback {
        void onShareResult(int channel, int result);
    }

    /** Sends a message to a WeChat chat, or to the moments timeline when timeline is true. */
    public static void sendToWeixin(Activity activity, WXMediaMessage message, boolean timeline) {
        sendWeixinMessage(activity, message, timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
    }

    public static void sendToWeixin(Fragment fragment, WXMediaMessage message, boolean timeline) {
        // Needs the fragment attached, since getActivity() must not be null.
        sendToWeixin(fragment.getActivity(), message, timeline);
    }

    /** Sends a mini-program card like any message: to a chat, or to the timeline when timeline is true. */
    public static void shareMiniProgram(Activity activity, WXMediaMessage message, boolean timeline) {
        sendToWeixin(activity, message, timeline);
    }

    private static void sendWeixinMessage(Context context, WXMediaMessage message, int scene) {
        // The application context keeps the API from holding on to the activity.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, false);
        // Without WeChat installed only a short toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "\u672a\u5b89\u88c5\u5fae\u4fe1", Toast.LENGTH_SHORT).show();
            return;
        }
        api.registerApp(WX_APP_ID);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id. Two sends in the same
        // millisecond share an id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
    }

    public static void sendToQQ(Activity activity, Bundle params) {
        activity.startActivityForResult(QQEntryBaseActivity.createShareIntent(activity, params), REQUEST_SHARE);
    }

    public static void sendToQQ(Fragment fragment, Bundle params) {
        fragment.startActivityForResult(QQEntryBaseActivity.createShareIntent(fragment.getContext(), params), REQUEST_SHARE);
    }

    public static void sendToWeibo(Activity activity, BaseRequest request) {
        activity.startActivityForResult(WBShareBaseActivity.createRequestIntent(activity, request), REQUEST_SHARE);
    }

    public static void sendToWeibo(Fragment fragment, BaseRequest request) {
        fragment.startActivityForResult(WBShareBaseActivity.createRequestIntent(fragment.getContext(), request), REQUEST_SHARE);
    }

    /** Passes a share screen's result to the callback; other requests are left alone. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
        if (requestCode != REQUEST_SHARE || callback == null) {
            return;
        }
        // No data or no channel extra is reported as a cancel with channel -1.
        if (data == null || !data.hasExtra(EXTRA_CHANNEL)) {
            callback.onShareResult(-1, RESULT_CANCEL);
            return;
        }
        // resultCode is not used, so only the extras decide. A missing result extra counts as an
        // error.
        callback.onShareResult(data.getIntExtra(EXTRA_CHANNEL, -1), data.getIntExtra(EXTRA_RESULT, RESULT_ERROR));
    }
}
