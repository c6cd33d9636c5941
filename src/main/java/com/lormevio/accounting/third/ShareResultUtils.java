/*
 * Builds the result Intents that share screens hand back. Each carries the channel, a ShareHelper
 * result code and an error message, which is null except for errors; errorResult also adds a
 * non-null exception under "share_exception".
 */
package com.lormevio.accounting.third;

import android.content.Intent;

import com.belnorex.yysharelib.ShareHelper;

/** Result intents of the share entry screens, read by ShareHelper.handleActivityResult. */
public class ShareResultUtils {
    public static Intent successResult(int channel) {
        return result(channel, ShareHelper.RESULT_SUCCESS, null);
    }

    public static Intent cancelResult(int channel) {
        return result(channel, ShareHelper.RESULT_CANCEL, null);
    }

    public static Intent errorResult(int channel, String errMsg, Exception e) {
        Intent intent = result(channel, ShareHelper.RESULT_ERROR, errMsg);
        if (e != null) {
            intent.putExtra("share_exception", e);
        }
        return intent;
    }

    private static Intent result(int channel, int result, String errMsg) {
        Intent intent = new Intent();
        intent.putExtra(ShareHelper.EXTRA_CHANNEL, channel);
        intent.putExtra(ShareHelper.EXTRA_RESULT, result);
        // Success and cancel results still carry this key, with a null value.
        intent.putExtra(ShareHelper.EXTRA_ERROR, errMsg);
        return intent;
    }
}
