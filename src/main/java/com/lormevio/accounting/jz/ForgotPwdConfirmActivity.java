/*
 * Collects a new password after a phone verification step and posts it to the forgot-password
 * confirm endpoint. The phone number and verification code arrive as intent extras and are kept in
 * fields. On submit the password is read from its field and sent with those two values and the
 * current user id. The toolbar icon tint and the password field's border drawables come from skin
 * resources reached through d_2.a().
 */
package com.lormevio.accounting.jz;

import a.r;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.g.ApiPaths;
import com.lormevio.accounting.g.ResponseCallback;
import com.lormevio.accounting.g.HttpClient;
import com.e.a.c_2;
import com.e.a.d_2;

public class ForgotPwdConfirmActivity extends BaseActivity implements View.OnClickListener {

    private static String TAG = "ForgotPwdConfirmActivity";
    private String phone;
    private String verifyCode;
    private EditText pwdInput;

    private static final String SITE_URL = "http://www.site.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_confirm);
        // Extras are read before the views are built; phone and verifyCode stay null if the intent
        // lacks them.
        readIntentExtras(getIntent());
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pwdInput = (EditText) findViewById(R.id.forgot_pwd);
        TextView submitButton = (TextView) findViewById(R.id.forgot_submit);
        submitButton.setOnClickListener(this);
        final LinearLayout pwdLayout = (LinearLayout) findViewById(R.id.forgot_pwd_layout);
        // The two border drawables are looked up once and captured by the listener below, which
        // swaps the layout background as the password field gains or loses focus.
        c_2 res = d_2.a().e();
        final Drawable selectedBg = res.a("skin_bg_login_border_bottom_selected");
        final Drawable unselectedBg = res.a("skin_bg_login_border_bottom_unselected");
        pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pwdLayout.setBackgroundDrawable(selectedBg);
                } else {
                    pwdLayout.setBackgroundDrawable(unselectedBg);
                }
            }
        });
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Installs the toolbar through the delegate directly; the inherited setSupportActionBar is
        // called only in the else branch, when d_2.a().b() is true.
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!d_2.a().b()) {
                // Tint the navigation icon with the skin's login color
                int colorIcon = d_2.a().e().b("skin_color_login_primary");
                // A color of -1 is treated as absent, so the navigation icon keeps its own color.
                if (colorIcon != -1) {
                    Drawable drawable = toolbar.getNavigationIcon();
                    if (drawable != null) {
                        drawable.setColorFilter(colorIcon, PorterDuff.Mode.SRC_IN);
                        toolbar.setNavigationIcon(drawable);
                    }
                }
            } else {
                super.setSupportActionBar(toolbar);
            }
        }
    }

    private void readIntentExtras(Intent extras) {
        if (extras != null) {
            phone = extras.getStringExtra("PARAM_PHONE");
            verifyCode = extras.getStringExtra("PARAM_YZM");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_submit:
                submit();
                break;
        }
    }

    private void submit() {
        // Nothing happens when checkNetwork returns false; any feedback for that case comes from
        // checkNetwork itself.
        if (checkNetwork()) {
            String pwd = pwdInput.getText().toString().trim();
            // The password is trimmed first, so whitespace-only input counts as empty; for example
            // "  abc12 " trims to five characters and fails the length check, while " abc123"
            // trims to six and passes.
            if (TextUtils.isEmpty(pwd)) {
                showToast("请输入密码!");
                pwdInput.setError("请输入密码!");
            } else if (pwd.length() < 6) {
                showToast("密码过短!");
                pwdInput.setError("密码过短!");
            } else {
                // The loading indicator stays up until the response callback hides it.
                showLoading();

                r.a_2 reqParams = new r.a_2();
                reqParams.a("cuserid", JZApp.getCurrentUser().getUserId().toString());
                reqParams.a("yzm", verifyCode);
                reqParams.a("mobileNo", phone);
                reqParams.a("pwd", pwd);

                HttpClient.post(this, ApiPaths.FORGOT_PWD_CONFIRM, reqParams, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        hideLoading();
                        // Code 1 means success, which shows a toast and closes this screen; any
                        // other code shows the server's description, or a generic message when
                        // that description is empty.
                        if (response.getCode() == 1) {
                            showToast(getString(R.string.forgot_pwd_success_toast));
                            finish();
                        } else {
                            hideLoading();
                            if (TextUtils.isEmpty(response.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(response.getDesc());
                            }
                        }
                    }
                });
            }
        }
    }
}
