// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

/** Receivers of Weibo's answers. */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
