// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

/** The Weibo app's answer to a request: 0 done, 1 cancelled, 2 failed. */
public abstract class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
