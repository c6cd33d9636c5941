// Stand-in for the QQ connect SDK (com.tencent.tauth / com.tencent.connect; not served on Maven Central).
package com.tencent.connect.auth;

/** The app id with the signed-in user's open id and access token. */
public class QQToken {
    final String appId;
    String openId;
    String accessToken;
    long expiresTime;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresTime) {
        this.accessToken = accessToken;
        // Taken as an end time in ms; QQ's SDK takes seconds from now.
        this.expiresTime = Long.parseLong(expiresTime);
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresTime;
    }
}
