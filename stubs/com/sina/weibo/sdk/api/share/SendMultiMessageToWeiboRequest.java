// Stand-in for the Weibo share SDK (com.sina.weibo.sdk, old 3.x share API; not served on Maven Central).
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/** Shares a message with text and an image. */
public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        if (multiMessage != null) {
            multiMessage.toBundle(bundle);
        }
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        multiMessage = new WeiboMultiMessage().toObject(bundle);
    }
}
