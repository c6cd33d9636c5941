/*
 * Read-only pair of access token and appId: LoginData's fields without the User.
 */
package com.lormevio.accounting.net.data;

public class TokenData {
    private String accessToken;
    private String appId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppId() {
        return appId;
    }
}
