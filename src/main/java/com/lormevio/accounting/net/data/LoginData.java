/*
 * Read-only login answer: access token, appId and the User record. The getters hand back the
 * stored objects themselves.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.db.User;

public class LoginData {
    private String accessToken;
    private String appId;
    private User user;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppId() {
        return appId;
    }

    public User getUser() {
        return user;
    }
}
