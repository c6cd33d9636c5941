package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

/**
 * The year-end bill: a web page shown like any other, whose script asks the screen to share the
 * whole page (applyToolbarStyle, from doShare) and to show the loading dialog while it prepares
 * (applyTextScale, from showLoadingDialog).
 */
public class EndSummaryActivity extends WebActivity {

    public static Intent getStartIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, EndSummaryActivity.class);
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_TITLE", title);
        return intent;
    }

    public void applyTextScale() {
        showProgressDialog();
    }
}
