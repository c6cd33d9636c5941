/*
 * Shows the invite-sharing layout as a full-screen window. It clears the window's background
 * colour and opts out of the base background, then stretches the window to match the parent in
 * both directions.
 */
package com.lormevio.accounting.jz.invite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * 邀请好友
 */
public class InviteShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_share);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        applyToolbarStyle();
        fillScreen();
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    private void applyToolbarStyle() {
    }

    private void fillScreen() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The changed width and height take effect only once the attributes are set back on the
        // window.
        window.setAttributes(layoutParams);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }
}
