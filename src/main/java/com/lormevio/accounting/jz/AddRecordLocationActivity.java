/*
 * Shows the address passed in for editing. On confirm it returns that address together with the
 * coordinates it was started with, under the same two keys.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;

/**
 * Sets the place of a record: the address is typed in (no map service is available here), the
 * coordinates passed in are kept. The result carries PARAM_LNG_LAT and PARAM_ADDRESS; an empty
 * address clears the place.
 */
public class AddRecordLocationActivity extends BaseActivity {

    /**
     * The same keys name both the start extras and the result extras.
     */
    public static final String PARAM_LNG_LAT = "PARAM_LNG_LAT";
    public static final String PARAM_ADDRESS = "PARAM_ADDRESS";

    private EditText addressInput;

    public static Intent createIntent(Context context, String lngLat, String address) {
        Intent intent = new Intent(context, AddRecordLocationActivity.class);
        intent.putExtra(PARAM_LNG_LAT, lngLat);
        intent.putExtra(PARAM_ADDRESS, address);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.record_location_title));
        addressInput = (EditText) findViewById(R.id.location_address);
        // A null address extra leaves the field empty, since a TextView treats null text as empty.
        addressInput.setText(getIntent().getStringExtra(PARAM_ADDRESS));
        findViewById(R.id.location_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressInput.getText().toString().trim();
                Intent data = new Intent();
                // An empty address drops the coordinates as well, so the caller never gets
                // coordinates without an address. Otherwise the coordinates string from
                // createIntent comes back unchanged.
                data.putExtra(PARAM_LNG_LAT, TextUtils.isEmpty(address) ? null : getIntent().getStringExtra(PARAM_LNG_LAT));
                data.putExtra(PARAM_ADDRESS, TextUtils.isEmpty(address) ? null : address);
                // The result is always RESULT_OK once confirmed. Clearing the place is told apart
                // by the null extras, not by the result code.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
