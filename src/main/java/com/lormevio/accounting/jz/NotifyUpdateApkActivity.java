/*
 * Dialog-style screen for a new version, filled from intent extras. It has one of two sources: a
 * path to an apk already downloaded, or a download URL with a force flag. "Update" installs the
 * local apk or starts DownloadService with the URL. With force set, the "later" button is hidden,
 * back is ignored, and the screen stays open after "update".
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import java.io.File;

/**
 * Offers a newer version: its name and what changed, then either installs the apk already
 * downloaded or starts its download. A forced update has no way to put it off.
 */
public class NotifyUpdateApkActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys for the intent extras read in onCreate and onClick.
     */
    private static final String PARAM_VERSION_NAME = "PARAM_VERSION_NAME";
    private static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    private static final String PARAM_APK_URL = "PARAM_APK_URL";
    private static final String PARAM_APK_FILE = "PARAM_APK_FILE";
    private static final String PARAM_FORCE = "PARAM_FORCE";

    /** The apk still has to be downloaded from url. */
    public static Intent createIntent(Context context, String versionName, String message, String url, boolean force) {
        return new Intent(context, NotifyUpdateApkActivity.class)
                .putExtra(PARAM_VERSION_NAME, versionName)
                .putExtra(PARAM_MESSAGE, message)
                .putExtra(PARAM_APK_URL, url)
                .putExtra(PARAM_FORCE, force);
    }

    /** The apk is already downloaded at apkPath. */
    public static Intent createIntent(Context context, String versionName, String message, String apkPath) {
        return new Intent(context, NotifyUpdateApkActivity.class)
                .putExtra(PARAM_VERSION_NAME, versionName)
                .putExtra(PARAM_MESSAGE, message)
                .putExtra(PARAM_APK_FILE, apkPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_update_apk);
        ((TextView) findViewById(R.id.tv_version)).setText("发现新版本 " + getIntent().getStringExtra(PARAM_VERSION_NAME));
        ((TextView) findViewById(R.id.tv_message)).setText(getIntent().getStringExtra(PARAM_MESSAGE));
        // A forced update hides "later" and makes back do nothing.
        boolean force = getIntent().getBooleanExtra(PARAM_FORCE, false);
        findViewById(R.id.tv_later).setVisibility(force ? View.GONE : View.VISIBLE);
        setCancelableByBack(!force);
        setOnClickListeners(new int[]{R.id.tv_later, R.id.tv_update});
    }

    /**
     * Toggled only through setCancelableByBack from onCreate.
     */
    private boolean cancelable = true;

    private void setCancelableByBack(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public void onBackPressed() {
        // When not cancelable, back is swallowed and the screen stays.
        if (cancelable) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_later:
                finish();
                break;
            case R.id.tv_update:
                // A present apk path takes precedence: it is installed, and the download URL is
                // not used.
                String apkPath = getIntent().getStringExtra(PARAM_APK_FILE);
                if (apkPath != null) {
                    AppUtils.installApk(getApplicationContext(), new File(apkPath));
                } else {
                    // Starts the download through DownloadService with the version name, message
                    // and URL from the intent.
                    DownloadService.startForceUpdate(this, getIntent().getStringExtra(PARAM_VERSION_NAME),
                            getIntent().getStringExtra(PARAM_MESSAGE), getIntent().getStringExtra(PARAM_APK_URL));
                }
                // After a non-forced update the prompt closes. A forced one stays on screen.
                if (!getIntent().getBooleanExtra(PARAM_FORCE, false)) {
                    finish();
                }
                break;
        }
    }
}
