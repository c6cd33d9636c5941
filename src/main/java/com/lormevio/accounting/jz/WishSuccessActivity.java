/*
 * Shows a confirmation screen with a fixed message, and its OK button runs the inherited
 * back-press handling; swipe-back and the base background are both turned off.
 */
package com.lormevio.accounting.jz;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class WishSuccessActivity extends BaseActivity {
    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_success);
        // Clears the window's decor background so only the layout's own drawing shows.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        final TextView txtView = (TextView) findViewById(R.id.text);

        txtView.setText("心愿目标金额已达成～");

        final View okBtn = findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The qualified super call goes straight to the parent class's back handling.
                WishSuccessActivity.super.onBackPressed();
            }
        });
    }
}
