// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect; not served on Maven Central).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the signed-in user's profile. No profile service is reachable from here, so a valid
 * session gets QQ's "no profile" answer (ret != 0), and an invalid one an error.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new UiError(-1, "session invalid", null));
            return;
        }
        try {
            JSONObject answer = new JSONObject();
            answer.put("ret", -1);
            answer.put("msg", "profile service unavailable");
            listener.onComplete(answer);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}
