/*
 * Relays a Weibo share request built elsewhere through the Weibo SDK and turns the SDK's answer
 * into an activity result. createRequestIntent stores the request's class name and its bundle form
 * in the intent. onCreate rebuilds the request from them and sends it, through the installed Weibo
 * app or, without the app, through a flow backed by a saved access token. Replies arrive through
 * handleWeiboResponse, in onCreate on recreation or in onNewIntent, and onResponse maps the error
 * code and finishes. Any resume after the first is read as a return from the draft screen and
 * reported as a cancel.
 */
package com.lormevio.accounting.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.UserPrefs;
import com.belnorex.yysharelib.ShareHelper;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboResponse;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Carries a Weibo share request in a bundle, sends it, and maps the Weibo response to a result
 * with the Weibo share channel.
 */
public class WBShareBaseActivity extends Activity implements IWeiboHandler.Response {
    public static final String KEY_REQUEST = "PARAM_REQUEST";
    public static final String KEY_REQUEST_CLASS = "PARAM_REQUEST_CLASS";

    private IWeiboShareAPI shareApi;
    /**
     * Stays true until the first onResume, which follows creation directly and must not be taken
     * as a return from Weibo.
     */
    private boolean ignoreResume = true;

    public static Intent createRequestIntent(Context context, BaseRequest request) {
        Intent intent = new Intent(context, WBShareBaseActivity.class);
        // The class name lets dispatchRequest pick the concrete request and message types when it
        // rebuilds them from the bundle.
        intent.putExtra(KEY_REQUEST_CLASS, request.getClass().getName());
        Bundle bundle = new Bundle();
        request.toBundle(bundle);
        intent.putExtra(KEY_REQUEST, bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        shareApi = WeiboShareSDK.createWeiboAPI(getApplicationContext(), AppConfig.WEIBO_APP_KEY);
        shareApi.registerApp();
        // A saved state means the activity was recreated during the share, so the intent is only
        // checked for a reply and the request is not sent again.
        if (savedInstanceState != null) {
            //处理用户在分享时取消，或分享出错，或分享成功的情况
            shareApi.handleWeiboResponse(getIntent(), this);
        } else {
            //分发分享的请求数据，没有请求数据时直接结束
            if (!dispatchRequest(getIntent())) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //处理保存为草稿的情况
        if (ignoreResume) {
            ignoreResume = false;
        } else {
            // errCode 1 is the value that onResponse maps to a cancel result.
            SendMessageToWeiboResponse response = new SendMessageToWeiboResponse();
            response.errCode = 1;
            response.errMsg = "保存草稿取消";
            onResponse(response);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shareApi = null;
    }

    private boolean dispatchRequest(Intent intent) {
        //复制一份
        Intent newIntent = new Intent(intent);
        Bundle extras = newIntent.getBundleExtra(KEY_REQUEST);
        try {
            // Returns false only when the request bundle is absent. onCreate then finishes, while
            // onNewIntent ignores the return value.
            if (extras == null) {
                return false;
            }
            String requestClass = newIntent.getStringExtra(KEY_REQUEST_CLASS);
            // A missing class name, or one that is not on the classpath, throws here. Like the
            // unknown-type exception below, it is caught, the activity finishes, and true is still
            // returned.
            Class<?> clazz = Class.forName(requestClass);
            BaseRequest request;
            if (clazz == SendMultiMessageToWeiboRequest.class) {
                request = new SendMultiMessageToWeiboRequest();
                WeiboMultiMessage message = new WeiboMultiMessage();
                // The message and the request both read their fields from the bundle that toBundle
                // filled in createRequestIntent; the message is then attached to the request.
                message.toObject(extras);
                request.fromBundle(extras);
                ((SendMultiMessageToWeiboRequest) request).multiMessage = message;
            } else if (clazz == SendMessageToWeiboRequest.class) {
                request = new SendMessageToWeiboRequest();
                WeiboMessage message = new WeiboMessage();
                message.toObject(extras);
                request.fromBundle(extras);
                ((SendMessageToWeiboRequest) request).message = message;
            } else {
                throw new RuntimeException("未知类型，请实现此处方法！");
            }
            sendWeiboRequest(request);
            return true;        //消息分发成功
        } catch (Exception ignore) {
            finish();
        }
        return true;
    }

    //发送微博分享请求
    private void sendWeiboRequest(BaseRequest request) {
        //判断微博有没有安装
        if (shareApi.isWeiboAppInstalled()) {
            shareApi.sendRequest(this, request);
        } else {
            Context appContext = getApplicationContext();
            // Without the Weibo app, the SDK is given the app credentials and the token last
            // stored under SINA_WEIBO_ACCESS_TOKEN.
            AuthInfo info = new AuthInfo(appContext, AppConfig.WEIBO_APP_KEY, "https://api.weibo.com/oauth2/default.html", "");
            String token = UserPrefs.getString(getApplicationContext(), "SINA_WEIBO_ACCESS_TOKEN");
            shareApi.sendRequest(this, request, info, token, new WeiboAuthListener() {
                @Override
                public void onWeiboException(WeiboException e) {
                    //ignore
                }

                @Override
                public void onComplete(Bundle bundle) {
                    // A successful authorization replaces the stored token so that later shares
                    // reuse it; errors and cancels leave it unchanged.
                    Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                    UserPrefs.putString(appContext, "SINA_WEIBO_ACCESS_TOKEN", newToken.getToken());
                }

                @Override
                public void onCancel() {
                    //ignore
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step, so a later recreation checks this newest intent for a
        // reply.
        setIntent(intent);
        // The new intent is tried both as a fresh request and as a Weibo reply; dispatchRequest
        // skips one that lacks the request bundle.
        dispatchRequest(intent);
        shareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        if (baseResp != null) {
            // A code of 0 means success, 1 means cancel, and 2 means an error with the SDK's
            // message. Any other code sets no result, yet the activity still finishes, as it does
            // for a null response.
            switch (baseResp.errCode) {
                case 0:
                    setResult(RESULT_OK, ShareResultUtils.successResult(ShareHelper.CHANNEL_WEIBO));
                    break;
                case 1:
                    setResult(RESULT_OK, ShareResultUtils.cancelResult(ShareHelper.CHANNEL_WEIBO));
                    break;
                case 2:
                    setResult(RESULT_OK, ShareResultUtils.errorResult(ShareHelper.CHANNEL_WEIBO, baseResp.errMsg, null));
                    break;
                default:
                    break;
            }
        }
        finish();
    }
}
