// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMessage;

/** Shares a message with one piece of content. */
public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        if (message != null) {
            message.toBundle(bundle);
        }
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        message = new WeiboMessage().toObject(bundle);
    }
}
