/*
 * Runs a QQ login or a QQ share through the Tencent SDK inside a titleless activity that shows a
 * spinner, and returns the outcome to its caller through setResult. The static factories put the
 * request type, and for sharing a parameter bundle, into the launch intent. onCreate starts the
 * SDK call, and onActivityResult passes the SDK's reply to a listener, which forwards it to
 * onAuthComplete, onAuthError or onAuthCancel. The currentType field drives that routing: a login
 * moves it to a user-info step before a second SDK call. The field is saved across recreation so
 * that a rebuilt activity still routes the pending reply correctly.
 */
package com.lormevio.accounting.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.CircularProgressDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.belnorex.yysharelib.ShareHelper;
import com.belnorex.yysharelib.ThirdLoginManager;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class QQEntryBaseActivity extends Activity {

    /**
     * TYPE_USER_INFO is never put in an intent; the activity reaches it internally, after a login
     * reply has been parsed.
     */
    private static final int TYPE_LOGIN = 0;
    private static final int TYPE_USER_INFO = 1;
    private static final int TYPE_SHARE = 2;

    private static final String KEY_TYPE = "PARAM_TYPE";
    private static final String KEY_SHARE_CONTENT = "PARAM_SHARE_CONTENT";

    /**
     * Records which reply the listener is waiting for. It changes from login to user info partway
     * through the flow and is kept across recreation by onSaveInstanceState.
     */
    private int currentType;
    private Tencent tencent;
    private QQEntryListener listener;
    private Logger logger = new Logger();

    public static Intent createLoginIntent(Context context) {
        Intent intent = new Intent(context, QQEntryBaseActivity.class);
        intent.putExtra(KEY_TYPE, TYPE_LOGIN);
        return intent;
    }

    public static Intent createShareIntent(Context context, Bundle params) {
        Intent intent = new Intent(context, QQEntryBaseActivity.class);
        intent.putExtra(KEY_TYPE, TYPE_SHARE);
        intent.putExtra(KEY_SHARE_CONTENT, params);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        //显示progressbar
        View loading = findViewById(R.id.loading);
        loading.setBackgroundDrawable(new CircularProgressDrawable(this));

        // A missing type extra defaults to login, and params is null for login intents.
        final int type = getIntent().getIntExtra(KEY_TYPE, TYPE_LOGIN);
        final Bundle params = getIntent().getBundleExtra(KEY_SHARE_CONTENT);
        listener = new QQEntryListener(this);
        currentType = type;
        tencent = Tencent.createInstance(AppConfig.QQ_APP_ID, getApplicationContext());
        //首次创建时才发起请求，重建时只恢复当前类型
        if (savedInstanceState == null) {
            if (currentType == TYPE_LOGIN) {
                tencent.login(this, "get_simple_userinfo", listener);
            } else if (currentType == TYPE_SHARE) {
                tencent.shareToQQ(this, params, listener);
            }
        } else {
            // On recreation the saved type overrides the intent type, because a login may already
            // have advanced to the user-info step. No new SDK call is made here; the pending reply
            // still arrives through onActivityResult.
            currentType = savedInstanceState.getInt("mCurrentType");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener and releases the Tencent instance so that neither outlives this
        // activity.
        listener = null;
        if (tencent != null) {
            tencent.releaseResource();
            tencent = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCurrentType", currentType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the SDK's returned data to the listener; which handler then runs depends on
        // currentType at that moment.
        Tencent.handleResultData(data, listener);
    }

    /**
     * Any type other than share or login, which here means TYPE_USER_INFO, is handled as the
     * user-info reply.
     */
    public void onAuthComplete(Object o) {
        if (currentType == TYPE_SHARE) {
            finishShareSuccess();
        } else if (currentType == TYPE_LOGIN) {
            handleLoginResult(o);
        } else {
            handleUserInfoResult(o);
        }
    }

    public void onAuthError(UiError uiError) {
        String errMsg = String.format("QQ授权出错 code=%s, msg=%s; \n%s",
                uiError.errorCode, uiError.errorMessage, uiError.errorDetail);
        if (currentType == TYPE_SHARE) {
            // Errors and cancels are still reported with RESULT_OK; the outcome is carried in the
            // result intent that ShareResultUtils or AuthResultUtils builds for the channel.
            setResult(RESULT_OK, ShareResultUtils.errorResult(ShareHelper.CHANNEL_QQ, errMsg, null));
        } else {
            setResult(RESULT_OK, AuthResultUtils.errorResult("qq", errMsg, null));
        }

        finish();
    }

    public void onAuthCancel() {
        if (currentType == TYPE_SHARE) {
            setResult(RESULT_OK, ShareResultUtils.cancelResult(ShareHelper.CHANNEL_QQ));
        } else {
            setResult(RESULT_OK, AuthResultUtils.cancelResult("qq"));
        }
        finish();
    }

    void handleLoginResult(Object o) {
        try {
            JSONObject jsonObj = (JSONObject) o;
            String openId = jsonObj.optString("openid");
            long expiresIn = jsonObj.optLong("expires_in");
            String accessToken = jsonObj.optString("access_token");
            // expires_in is in seconds from now and is turned into an absolute time in
            // milliseconds, as a string. For example, expires_in 7200 at a current time of
            // 1,000,000 ms gives 8,200,000. A missing key reads as 0, so the expiry equals now.
            String expiresTime = String.valueOf(expiresIn * 1000 + System.currentTimeMillis());
            tencent.setOpenId(openId);
            tencent.setAccessToken(accessToken, expiresTime);
            UserInfo qqUserInfo = new UserInfo(getApplicationContext(), tencent.getQQToken());
            // This must be switched before getUserInfo is called, so that its reply, which comes
            // through the same listener, is routed to handleUserInfoResult.
            currentType = TYPE_USER_INFO;
            qqUserInfo.getUserInfo(listener);
        } catch (Exception e) {
            logger.d("QQ授权解析失败！", e);
            setResult(RESULT_OK, AuthResultUtils.errorResult("qq", "QQ授权解析失败", e));
            finish();
        }
    }


    void handleUserInfoResult(Object o) {
        try {
            JSONObject jsonObj = (JSONObject) o;
            String openId = tencent.getOpenId();
            ThirdLoginManager.UserInfo info;
            // A nonzero ret still ends as a successful login: the result carries the openId, with
            // name, avatar and gender left null.
            if (jsonObj.optInt("ret") == 0) {
                logger.info("获取用户信息成功, %s", o);
                String name = jsonObj.optString("nickname");
                String url = jsonObj.optString("figureurl_qq_2");
                // The avatar falls back from figureurl_qq_2 to figureurl_2 when the first is empty
                // or absent, since optString returns an empty string for a missing key.
                if (TextUtils.isEmpty(url)) {
                    url = jsonObj.optString("figureurl_2");
                }
                String gender = jsonObj.optString("gender");
                info = new ThirdLoginManager.UserInfo(openId, null, name, url, gender);
            } else {
                logger.info("获取用户信息失败！，%s", o);
                info = new ThirdLoginManager.UserInfo(openId, null, null, null, null);
            }
            setResult(RESULT_OK, AuthResultUtils.successResult("qq", info));
            finish();
        } catch (Exception e) {
            setResult(RESULT_OK, AuthResultUtils.errorResult("qq", "QQ获取用户信息失败", e));
            finish();
        }
    }

    void finishShareSuccess() {
        setResult(RESULT_OK, ShareResultUtils.successResult(ShareHelper.CHANNEL_QQ));
        finish();
    }

    /**
     * The listener is static and holds only a weak reference, so the SDK holding it does not keep
     * a destroyed activity alive. Callbacks that arrive after the activity has been collected are
     * dropped silently.
     */
    private static class QQEntryListener implements IUiListener {
        WeakReference<QQEntryBaseActivity> activityRef;

        public QQEntryListener(QQEntryBaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onComplete(Object o) {
            QQEntryBaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAuthComplete(o);
            }
        }

        @Override
        public void onError(UiError uiError) {
            QQEntryBaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAuthError(uiError);
            }
        }

        @Override
        public void onCancel() {
            QQEntryBaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.onAuthCancel();
            }
        }
    }
}
