/*
 * Builds the intent that opens this web screen, passing the page URL and title under WebActivity's
 * extra keys, and exposes the container's progress dialog as a public call.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The year-end bill summary: a web page in the app's web container. The page can ask to share
 * a picture of itself (captureFullPage) and to show the loading dialog (showLoading).
 */
public class EndSummaryActivity extends WebActivity {

    public static Intent getStartIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, EndSummaryActivity.class);
        intent.putExtra(WebActivity.URL_KEY, url);
        intent.putExtra(WebActivity.TITLE_KEY, title);
        return intent;
    }

    /**
     * Gives the same intent as getStartIntent, for callers that hold an Activity.
     */
    public static Intent newIntent(Activity activity, String url, String title) {
        return getStartIntent(activity, url, title);
    }

    /**
     * Public so that code outside the class can show the container's progress dialog.
     */
    public void showLoading() {
        showProgressDialog();
    }
}
