/*
 * Shows one image, given by URI in the intent, over a transparent window and then goes back by
 * itself after a fixed delay. The Picasso load is tagged with the activity so that onDestroy can
 * cancel it if it is still running.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.squareup.picasso.Picasso;

/**
 * 显示打卡图片，2秒后自动返回
 */
public class PunchImageActivity extends BaseActivity {

    private static String EXTRA_URI = "PARAM_URI";

    public static Intent createIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, PunchImageActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punch_image);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        // Without a URI there is nothing to show, so it finishes at once and no timer is posted.
        if (uri == null) {
            finish();
        } else {
            ImageView imageView = (ImageView) findViewById(R.id.iv_punch);
            Picasso.with(this).load(uri).tag(this).into(imageView);
            // After 2000 ms this runs the base class's back handling, the same path a back press
            // takes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PunchImageActivity.super.onBackPressed();
                }
            }, 2000);
        }
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    protected boolean shouldSetBackground() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag keeps a load still in flight from targeting this destroyed activity's
        // view.
        Picasso.with(this).cancelTag(this);
        super.onDestroy();
    }

}
