/*
 * Starts a third-party sign-in and reads its outcome. qqLogin opens the QQ entry screen for a
 * result under REQUEST_LOGIN, while wechatLogin only sends an SDK auth request and does not start
 * a screen for a result here. handleActivityResult then maps the returned intent onto exactly one
 * LoginCallback method, chosen by the int under EXTRA_RESULT.
 */
package com.belnorex.yysharelib;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lormevio.accounting.third.QQEntryBaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;

/**
 * Signs in with QQ (through the app's QQ entry screen, for a result) or WeChat (an SDK auth
 * request). The result extras name the source (EXTRA_SOURCE) and carry the user (EXTRA_USER) or
 * the error (EXTRA_ERROR).
 */
public class ThirdLoginManager {
    /**
     * The request code qqLogin starts with and handleActivityResult matches; results under any
     * other code are ignored.
     */
    public static final int REQUEST_LOGIN = 0x5a2;
    public static final String EXTRA_SOURCE = "auth_source";
    public static final String EXTRA_RESULT = "auth_result";
    public static final String EXTRA_ERROR = "auth_error";
    public static final String EXTRA_USER = "auth_user";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;

    public interface LoginCallback {
        void onSuccess(String source, UserInfo userInfo);

        void onFailed(String source, String errMsg, Throwable error);

        void onCancel(String source, String errMsg);
    }

    /** A signed-in third-party user. */
    public static class UserInfo implements Serializable {
        public String openId;
        public String unionId;
        public String nickName;
        public String icon;
        public String gender;

        public UserInfo(String openId, String unionId, String nickName, String icon, String gender) {
            this.openId = openId;
            this.unionId = unionId;
            this.nickName = nickName;
            this.icon = icon;
            this.gender = gender;
        }
    }

    public static void qqLogin(Fragment fragment) {
        fragment.startActivityForResult(QQEntryBaseActivity.createLoginIntent(fragment.getContext()), REQUEST_LOGIN);
    }

    public static void wechatLogin(Fragment fragment) {
        IWXAPI api = WXAPIFactory.createWXAPI(fragment.getContext().getApplicationContext(), ShareHelper.WX_APP_ID, false);
        api.registerApp(ShareHelper.WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state carries the send time in milliseconds, so each request gets its own value.
        req.state = String.valueOf(System.currentTimeMillis());
        api.sendReq(req);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, LoginCallback callback) {
        if (requestCode != REQUEST_LOGIN || callback == null) {
            return;
        }
        // No intent back counts as a cancel with neither source nor message.
        if (data == null) {
            callback.onCancel(null, null);
            return;
        }
        String source = data.getStringExtra(EXTRA_SOURCE);
        // A missing result int defaults to RESULT_ERROR, so an intent without EXTRA_RESULT goes to
        // onFailed, as does any value other than 0 or 1.
        switch (data.getIntExtra(EXTRA_RESULT, RESULT_ERROR)) {
            case RESULT_SUCCESS:
                // The cast expects EXTRA_USER to hold a UserInfo; when the extra is missing,
                // onSuccess receives a null user.
                callback.onSuccess(source, (UserInfo) data.getSerializableExtra(EXTRA_USER));
                break;
            case RESULT_CANCEL:
                callback.onCancel(source, data.getStringExtra(EXTRA_ERROR));
                break;
            default:
                // The cause is read from a separate "auth_exception" extra, not EXTRA_ERROR;
                // either one may be null.
                callback.onFailed(source, data.getStringExtra(EXTRA_ERROR), (Throwable) data.getSerializableExtra("auth_exception"));
                break;
        }
    }
}
