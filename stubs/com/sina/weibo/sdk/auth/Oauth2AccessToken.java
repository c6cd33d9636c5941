// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/** An access token read from an authorisation answer. */
public class Oauth2AccessToken {
    private String token;

    /**
     * This stub reads only access_token, unlike the SDK, whose token also keeps uid, expiry and
     * refresh token.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken result = new Oauth2AccessToken();
        if (bundle != null) {
            result.token = bundle.getString("access_token");
        }
        return result;
    }

    public String getToken() {
        return token;
    }
}
