/*
 * Gives the module's screens one progress dialog, built on the first show and reused afterwards.
 */
package com.belnorex.yyad.nativead;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import com.belnorex.yyad.R;

/** Screen of the ad module, with a progress dialog for loading. */
public class BaseAdActivity extends AppCompatActivity {
    private Dialog loadingDialog;

    public void showLoading() {
        // Adding a dialog window to a finishing activity can throw, so the call does nothing then.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.progressDialog);
            loadingDialog.setCancelable(true);
            loadingDialog.setContentView(R.layout.ad_progress_dialog_content);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog from outliving its window, which Android reports as a
        // leaked window.
        hideLoading();
        super.onDestroy();
    }
}
