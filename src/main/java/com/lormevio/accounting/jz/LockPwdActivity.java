package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

/**
 * The screen that asks for the gesture or fingerprint password before the app's data shows.
 */
public class LockPwdActivity extends BaseActivity {

    public static final String PARAM_NEXT_INTENT = "PARAM_NEXT_INTENT";

    public static Intent getStartIntent(Context context) {
        return new Intent(context, LockPwdActivity.class);
    }

    /**
     * The lock screen that opens next once the password was entered.
     */
    public static Intent createIntent(Context context, Intent next) {
        Intent intent = getStartIntent(context);
        intent.putExtra(PARAM_NEXT_INTENT, next);
        return intent;
    }
}
