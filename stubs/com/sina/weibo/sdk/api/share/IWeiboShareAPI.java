// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/** Talks to the installed Weibo app. */
public interface IWeiboShareAPI {
    boolean registerApp();

    int getWeiboAppSupportAPI();

    boolean isWeiboAppInstalled();

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

    boolean sendRequest(Activity activity, BaseRequest request);

    boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener);
}
