// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect; not served on Maven Central).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry to QQ. Login and share start the QQ app (package com.tencent.mobileqq) for a result; its
 * answer comes back to onActivityResult, where handleResultData reads key_error_code (0 done,
 * -1 cancelled, else failed) and key_response (JSON).
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;

    private final QQToken token;
    private Context context;

    private Tencent(String appId, Context context) {
        this.token = new QQToken(appId);
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (data == null) {
            listener.onCancel();
            return true;
        }
        int code = data.getIntExtra("key_error_code", -1);
        if (code == 0) {
            String response = data.getStringExtra("key_response");
            try {
                listener.onComplete(response == null ? new JSONObject() : new JSONObject(response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad response", response));
            }
        } else if (code == -1) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(code, data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
        }
        return true;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", token.getAppId());
        intent.putExtra("scope", scope);
        return start(activity, intent, REQUEST_LOGIN, listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE);
        intent.putExtra("appid", token.getAppId());
        if (params != null) {
            intent.putExtras(params);
        }
        start(activity, intent, REQUEST_QQ_SHARE, listener);
    }

    private int start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // When QQ is missing, this stub reports error -6 and starts nothing, unlike the QQ
            // SDK, whose login then falls back to a web login page.
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return -1;
        }
        activity.startActivityForResult(intent, requestCode);
        return 0;
    }

    public void releaseResource() {
        context = null;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * This stub keeps the expiry string as an absolute time in milliseconds, unlike the QQ SDK,
     * which reads it as a lifetime in seconds counted from now.
     */
    public void setAccessToken(String accessToken, String expiresTime) {
        token.setAccessToken(accessToken, expiresTime);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }
}
