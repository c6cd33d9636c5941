// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Creates the share API. Requests go to the Weibo app (package com.sina.weibo) as an activity
 * intent whose extras are the request's bundle; the app answers with an intent carrying
 * _weibo_resp_errcode / _weibo_resp_errstr, which handleWeiboResponse reads.
 */
public class WeiboShareSDK {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SDK_REQ = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    /** Meta-data key in the Weibo app's manifest that names the share API level it supports. */
    public static final String META_SUPPORT_API = "com.sina.weibo.sdk.SUPPORT_API";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(context.getApplicationContext(), appKey);
    }

    private static class ShareApi implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;
        private boolean registered;

        ShareApi(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            registered = isWeiboAppInstalled();
            return registered;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(WEIBO_PACKAGE, PackageManager.GET_META_DATA);
                return info.metaData == null ? -1 : info.metaData.getInt(META_SUPPORT_API, -1);
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        @Override
        public boolean isWeiboAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra("_weibo_resp_errcode")) {
                return false;
            }
            SendMessageToWeiboResponse response = new SendMessageToWeiboResponse();
            response.errCode = intent.getIntExtra("_weibo_resp_errcode", -1);
            response.errMsg = intent.getStringExtra("_weibo_resp_errstr");
            response.transaction = intent.getStringExtra("_weibo_transaction");
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, BaseRequest request) {
            if (!isWeiboAppInstalled()) {
                return false;
            }
            Bundle bundle = new Bundle();
            request.toBundle(bundle);
            Intent intent = new Intent(ACTION_SDK_REQ);
            intent.setPackage(WEIBO_PACKAGE);
            intent.putExtras(bundle);
            intent.putExtra("_weibo_appPackage", activity.getPackageName());
            intent.putExtra("_weibo_appKey", appKey);
            activity.startActivity(intent);
            return true;
        }

        /**
         * This stub ignores authInfo and token and only reports a WeiboException to the listener
         * when the Weibo app is missing. The SDK's five-argument sendRequest does more in that
         * case: it opens a web page for sharing instead.
         */
        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                                   WeiboAuthListener listener) {
            if (isWeiboAppInstalled()) {
                return sendRequest(activity, request);
            }
            if (listener != null) {
                listener.onWeiboException(new WeiboException("Weibo app is not installed"));
            }
            return false;
        }
    }
}
