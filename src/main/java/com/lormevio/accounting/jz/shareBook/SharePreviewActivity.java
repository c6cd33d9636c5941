/*
 * Decodes the image file named in the start intent and shows it. It opens a ShareDialog3 for the
 * same path on first creation and again whenever the share button is tapped. Results of those
 * shares arrive through onActivityResult and are passed to ShareHelper. Its callback maps success,
 * cancel and any other outcome to three different toasts.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.belnorex.yysharelib.ShareHelper;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareDialog3;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * Shows an image made for sharing (a report card) and offers the share targets; the share sheet
 * opens at once and again from the share button. The result of a QQ or Weibo share comes back
 * here and is told with a toast.
 */
public class SharePreviewActivity extends BaseActivity {
    private static final String PARAM_IMAGE_PATH = "PARAM_IMAGE_PATH";
    /**
     * Read once from the intent, so the preview and every share dialog use the same file.
     */
    private String imagePath;

    /**
     * A context that is not an Activity has no task to start into, so the intent gets
     * FLAG_ACTIVITY_NEW_TASK; Android requires this flag when starting an activity from such a
     * context.
     */
    public static Intent createIntent(Context context, String imagePath) {
        Intent intent = new Intent(context, SharePreviewActivity.class);
        intent.putExtra(PARAM_IMAGE_PATH, imagePath);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_preview);
        // decodeFile returns null for a missing or unreadable file, and setting a null bitmap
        // leaves the image view empty.
        imagePath = getIntent().getStringExtra(PARAM_IMAGE_PATH);
        ((ImageView) findViewById(R.id.share_preview_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        findViewById(R.id.share_preview_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        // Only on a fresh start: after a recreation savedInstanceState is non-null, so the dialog
        // is not reopened automatically.
        if (savedInstanceState == null) {
            showShareDialog();
        }
    }

    private void showShareDialog() {
        new ShareDialog3(this, imagePath, null).showFromActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result, whatever its request code, is handed to ShareHelper after the
        // base class has seen it.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int channel, int result) {
                if (result == ShareHelper.RESULT_SUCCESS) {
                    showToast("\u5206\u4eab\u6210\u529f");
                } else if (result == ShareHelper.RESULT_CANCEL) {
                    showToast("\u5206\u4eab\u53d6\u6d88");
                } else {
                    showToast("\u5206\u4eab\u51fa\u9519");
                }
            }
        });
    }
}
