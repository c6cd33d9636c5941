/*
 * Runs one step of a phone-rebinding flow in one of two modes, chosen by the EXTRA_OLD_PHONE flag.
 * In old-phone mode the code input is hidden and the user enters the account password, which is
 * format-checked, hashed and sent to checkPassword; on success BindInputNewPhoneActivity opens. In
 * new-phone mode the password input is hidden, an SMS code is requested for the phone right away,
 * and the entered code goes to LoginHelper.bindPhone. The mode is read once in onCreate, and
 * initViews, the text watchers and onClick all branch on it. Only the active mode's views are
 * looked up, so the other mode's view fields stay null.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PasswordMaskTransformation;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.login.ForgetPwdActivity;
import com.lormevio.accounting.jz.login.LoginHelper;
import com.lormevio.accounting.net.ApiResponse;

public class BindCodePwdActivity extends KeyboardAwareActivity implements View.OnClickListener {
    /**
     * Intent key for the mode flag. When it is missing, onCreate treats the screen as old-phone
     * mode.
     */
    public static final String EXTRA_OLD_PHONE = "oldphone";
    /**
     * Appended to the trimmed password before hashing in submitPassword, so checkPassword receives
     * the hash of the combined text, not of the password alone.
     */
    private static final String SIGN_SUFFIX = "http://www.site.example/";
    private static final String EXTRA_PHONE_NO = "phoneNo";
    /**
     * True means password verification of the current phone and false means SMS binding of a new
     * one. It is fixed once onCreate has read it.
     */
    private boolean oldPhone;
    private String phone;
    private EditText codeEdit;
    private TextView getCodeButton;

    private EditText pwdEdit;
    private ImageView hidePwdIcon;

    /**
     * Flipped on every tap of the eye icon. The first tap removes the transformation, so the text
     * becomes readable and the icon switches to the open eye.
     */
    private boolean passwordVisible = true;

    /**
     * The phone must be non-empty, or onCreate shows a toast and finishes.
     */
    public static Intent createIntent(Context context, String phone, boolean old) {
        Intent intent = new Intent(context, BindCodePwdActivity.class);
        intent.putExtra(EXTRA_PHONE_NO, phone);
        intent.putExtra(EXTRA_OLD_PHONE, old);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_and_bnew_phone);
        phone = getIntent().getStringExtra(EXTRA_PHONE_NO);
        // Defaults to true, so an intent without the flag opens in password mode.
        oldPhone = getIntent().getBooleanExtra(EXTRA_OLD_PHONE, true);
        if (TextUtils.isEmpty(phone)) {
            showToast("获取手机号失败!");
            finish();
        }
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        final TextView nextButton = findViewById(R.id.btn_next_step);

        // Old-phone mode disables step2, step3 and line2. New-phone mode leaves them enabled and
        // changes the title and button label instead.
        if (oldPhone) {
            findViewById(R.id.step2).setEnabled(false);
            findViewById(R.id.step3).setEnabled(false);
            findViewById(R.id.line2).setEnabled(false);
        } else {
            setTitle("绑定新手机号");
            nextButton.setText("绑定");
        }

        setCardBackground(findViewById(R.id.ll_input));

        TextView phoneText = findViewById(R.id.tv_phone_number);

        TextView hintText = findViewById(R.id.btn_exception);

        String yzmText;
        String hint;
        // Each mode hides the other mode's input row and divider, so only the password field or
        // only the code field is visible.
        if (oldPhone) {
            hint = "忘记密码";
            yzmText = "请验证原密码";
            findViewById(R.id.ll_get_code).setVisibility(View.GONE);
            findViewById(R.id.div_code).setVisibility(View.GONE);
        } else {
            yzmText = "将验证码发送至：" + AppUtils.maskPhoneNumber(phone);
            // New-phone mode keeps the hint text defined in the layout.
            hint = hintText.getText().toString();
            findViewById(R.id.ll_pwd).setVisibility(View.GONE);
            findViewById(R.id.div_pwd).setVisibility(View.GONE);
        }

        phoneText.setText(yzmText);
        // The span runs from hint.length() - 4 to the end, so the hint needs at least four
        // characters. The old-phone hint has exactly four, so all of it is coloured.
        SpannableString ss = new SpannableString(hint);
        // colour the last four characters of the hint
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), hint.length() - 4, hint.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        hintText.setText(ss);
        hintText.setOnClickListener(this);

        if (oldPhone) {
            pwdEdit = findViewById(R.id.et_pwd);
            pwdEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Next is enabled from six characters, the shortest length submitPassword
                    // accepts. Longer or malformed input is still rejected there.
                    nextButton.setEnabled(s.length() >= 6);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            hidePwdIcon = findViewById(R.id.hide_pwd);
            hidePwdIcon.setOnClickListener(this);

        } else {
            codeEdit = findViewById(R.id.et_yzm);
            codeEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The bind button is enabled once four code characters are entered. No upper
                    // limit is checked here.
                    nextButton.setEnabled(s.length() >= 4);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            getCodeButton = findViewById(R.id.btn_get_code);
            getCodeButton.setOnClickListener(this);

            // The first SMS code is requested as soon as the screen opens. btn_get_code repeats
            // the same call with the same arguments.
            LoginHelper.requestSmsCode(this, phone, null, getCodeButton, codeEdit, true);
        }

        nextButton.setOnClickListener(this);
    }

    /**
     * One listener serves every clickable view and dispatches on the view id. The mode-specific
     * branches rely on the fields initViews set for that mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_step:
                if (oldPhone) {
                    submitPassword();
                } else {
                    // Sends the code as typed together with the current user's id. Nothing further
                    // is done with the result here.
                    LoginHelper.bindPhone(getBaseActivity(), JZApp.getCurrentUser().getUserId(), phone, codeEdit.getText().toString(), null, null, false);
                }
                break;

            case R.id.btn_get_code:
                LoginHelper.requestSmsCode(this, phone, null, getCodeButton, codeEdit, true);
                break;

            case R.id.hide_pwd:
                if (passwordVisible) {
                    pwdEdit.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);

                } else {
                    pwdEdit.setTransformationMethod(new PasswordMaskTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }

                // Puts the cursor back at the end of the text after the transformation changes.
                pwdEdit.setSelection(pwdEdit.length());
                passwordVisible = !passwordVisible;
                break;

            case R.id.btn_exception:
                // In old-phone mode the hint opens password recovery for the current user's mobile
                // number. In new-phone mode it calls LoginHelper.fetchAboutUsData.
                if (oldPhone) {
                    startActivity(ForgetPwdActivity.newIntent(this, JZApp.getCurrentUser().getMobileNo(), 0, null));
                } else {
                    LoginHelper.fetchAboutUsData(this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Validates the password locally before any network call, and only then shows progress. Each
     * rejection shows a toast and returns without sending anything.
     */
    private void submitPassword() {
        String pwd = pwdEdit.getText().toString();
        // Overlong input gets its own message before the general format check.
        if (pwd.length() > 15) {
            showToast("密码长度不可超过15位哦");
            return;
        }

        // Requires 6 to 15 ASCII letters or digits that are neither all digits nor all letters.
        // For example, abc123 passes, while 123456 and abcdef fail with reg_pwd_error.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToastResource(R.string.reg_pwd_error);
            return;
        }

        // The hash covers the trimmed password followed by SIGN_SUFFIX. Only this hash, never the
        // plain password, is passed to the request.
        String lastPwd = AppUtils.md5(pwd.trim() + SIGN_SUFFIX, false);

        showProgress();

        // Both the success consumer and the error consumer call dismissProgress, so the indicator
        // shown above is cleared however the request ends.
        addDisposable(JZApp.getJzNetApi()
                .checkPassword(phone, lastPwd, "1")
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse apiResponse) throws Exception {
                        // On success the next step opens while this screen stays in the back
                        // stack. On failure the server's description is shown.
                        if (apiResponse.isSuccess()) {
                            startActivity(new Intent(asContext(), BindInputNewPhoneActivity.class));
                        } else {
                            showToast(apiResponse.getDesc());
                        }
                        dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("checkSmsCode failed! ", throwable);
                        showToast("网络错误!");
                        dismissProgress();
                    }
                })
        );
    }

    @Override
    protected void onDestroy() {
        // Called before super.onDestroy so that a dialog or wake lock held through LoginHelper
        // does not outlive the screen.
        LoginHelper.dismissDialogAndReleaseWakeLock();
        super.onDestroy();
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }
}
