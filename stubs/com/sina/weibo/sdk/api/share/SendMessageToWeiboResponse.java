// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

/** The answer to a share request. */
public class SendMessageToWeiboResponse extends BaseResponse {
}
