package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

/**
 * The screen that asks for the gesture or fingerprint password before the app's data shows.
 */
public class LockPwdActivity extends BaseActivity {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, LockPwdActivity.class);
    }
}
