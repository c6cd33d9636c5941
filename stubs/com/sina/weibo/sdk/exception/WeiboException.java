// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.exception;

/** A failure reported by the Weibo SDK. */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
