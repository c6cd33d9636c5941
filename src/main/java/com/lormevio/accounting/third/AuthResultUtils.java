/*
 * Builds the result Intents that sign-in screens hand back. Each carries the source, a
 * ThirdLoginManager result code and an error message, which is null for success and cancel.
 * successResult adds the UserInfo, and errorResult adds the exception under "auth_exception" only
 * when one is given.
 */
package com.lormevio.accounting.third;

import android.content.Intent;

import com.belnorex.yysharelib.ThirdLoginManager;

/** Result intents of the sign-in entry screens, read by ThirdLoginManager.handleActivityResult. */
public class AuthResultUtils {
    public static Intent successResult(String source, ThirdLoginManager.UserInfo userInfo) {
        Intent intent = result(source, ThirdLoginManager.RESULT_SUCCESS, null);
        intent.putExtra(ThirdLoginManager.EXTRA_USER, userInfo);
        return intent;
    }

    public static Intent cancelResult(String source) {
        return result(source, ThirdLoginManager.RESULT_CANCEL, null);
    }

    public static Intent errorResult(String source, String errMsg, Exception e) {
        Intent intent = result(source, ThirdLoginManager.RESULT_ERROR, errMsg);
        if (e != null) {
            intent.putExtra("auth_exception", e);
        }
        return intent;
    }

    private static Intent result(String source, int result, String errMsg) {
        Intent intent = new Intent();
        intent.putExtra(ThirdLoginManager.EXTRA_SOURCE, source);
        intent.putExtra(ThirdLoginManager.EXTRA_RESULT, result);
        // The error extra is always put, even as null, so every result holds the same three keys.
        intent.putExtra(ThirdLoginManager.EXTRA_ERROR, errMsg);
        return intent;
    }
}
