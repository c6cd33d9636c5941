/*
 * Opens the app's own page in a market app when the rate button is tapped, or shows a toast when
 * no installed app can open that page.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * Thanks the user and asks for a rating in the app market.
 */
public class SupportUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_us);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.support_us_title));
        findViewById(R.id.support_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme plus the package name addresses this app's details page, so
                // the link follows whatever package id the build carries.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                // Checking resolveActivity first keeps startActivity from throwing
                // ActivityNotFoundException on a device with no app that handles market links.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.support_us_no_market));
                }
            }
        });
    }
}
