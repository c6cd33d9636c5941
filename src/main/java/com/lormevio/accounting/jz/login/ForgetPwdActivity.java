/*
 * Runs a password-reset screen: the user enters a phone number, requests an SMS code and types a
 * new password, then the reset is sent and the user is logged in again. Clicks from the four
 * buttons all go through onClick. The get-code path first asks the network API whether the phone
 * is registered before handing off to LoginHelper.requestSmsCode. The reset path checks the
 * password format, hashes it with a salt and posts it. One watcher shared by the three inputs
 * keeps the reset button enabled only while they all look complete.
 */
package com.lormevio.accounting.jz.login;

import com.lormevio.accounting.jz.setup.KeyboardAwareActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.PasswordMaskTransformation;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.net.CheckPhoneModel;
import com.lormevio.accounting.ui.SimpleTextWatcher;

public class ForgetPwdActivity extends KeyboardAwareActivity implements View.OnClickListener {

    private static final String PARAM_PHONE = "PARAM_PHONE";
    private static final String PARAM_L_TYPE = "PARAM_L_TYPE";
    private static final String PARAM_PENDING_URI = "PARAM_PENDING_URI";

    /**
     * Builds the launch intent. The phone pre-fills the phone field, and lType is read again at
     * relogin time, where only the value 1 makes loginByMobile receive true.
     */
    public static Intent newIntent(Context context, String phone, int lType, Uri pendingUri) {
        Intent intent = new Intent(context, ForgetPwdActivity.class);
        intent.putExtra(PARAM_PHONE, phone);
        intent.putExtra(PARAM_L_TYPE, lType);
        intent.putExtra(PARAM_PENDING_URI, pendingUri);
        return intent;
    }

    private static final String PWD_SALT = "http://www.site.example/";
    private EditText phoneInput;
    private EditText pwdInput;
    private EditText codeInput;
    private ImageView hidePwdButton;
    /**
     * Starts true to match the mask that initView installs on the password field; onClick flips it
     * on each eye-button press.
     */
    private boolean pwdHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initView runs, since every findViewById there depends on
        // it.
        setContentView(R.layout.activity_forget_pwd);
        initView();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With a translucent status bar the toolbar would draw underneath it, so top padding equal
        // to the status bar height pushes its content down.
        if (isStatusBarTranslucent()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        setCardBackground(findViewById(R.id.ll_input));

        TextView exceptionButton = (TextView) findViewById(R.id.btn_exception);
        exceptionButton.setOnClickListener(this);
        String exceptionstr = exceptionButton.getText().toString();
        SpannableString ss = new SpannableString(exceptionstr);
        // Colors only the last four characters of the label. The label text must be at least four
        // characters long, or the span start goes negative.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), exceptionstr.length() - 4, exceptionstr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        exceptionButton.setText(ss);

        phoneInput = (EditText) findViewById(R.id.et_phone);
        String prePhone = getIntent().getStringExtra(PARAM_PHONE);
        // Pre-fills the phone field and moves the cursor to the end, e.g. an 11-digit number
        // leaves the cursor at position 11.
        if (!TextUtils.isEmpty(prePhone)) {
            phoneInput.setText(prePhone);
            phoneInput.setSelection(prePhone.length());
        }

        pwdInput = (EditText) findViewById(R.id.et_pwd);
        pwdInput.setTransformationMethod(new PasswordMaskTransformation());
        codeInput = (EditText) findViewById(R.id.et_yzm);
        // The same watcher goes on all three fields, so editing any one of them re-evaluates the
        // reset button.
        addInputWatcher(phoneInput);
        addInputWatcher(codeInput);
        addInputWatcher(pwdInput);

        findViewById(R.id.btn_get_code).setOnClickListener(this);
        findViewById(R.id.btn_forget).setOnClickListener(this);
        hidePwdButton = (ImageView) findViewById(R.id.hide_pwd);
        hidePwdButton.setOnClickListener(this);
    }

    private void addInputWatcher(EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables reset only when the code has at least 4 characters, the password at
                // least 6, and the phone passes isMobileNumber. For example, a valid phone with
                // password "abc123" and code "123" stays disabled until a fourth code digit is
                // typed.
                if (codeInput.getText().length() > 3 && pwdInput.getText().length() > 5 && AppUtils.isMobileNumber(phoneInput.getText().toString())) {
                    findViewById(R.id.btn_forget).setEnabled(true);
                } else {
                    findViewById(R.id.btn_forget).setEnabled(false);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exception:
                LoginHelper.fetchAboutUsData(this);
                break;
            case R.id.btn_forget:
                resetPassword();
                break;
            case R.id.btn_get_code:
                getVerifyCode();
                break;
            case R.id.hide_pwd:
                // When hidden, removing the transformation shows plain text; otherwise a new mask
                // is installed and the icon is switched to match.
                if (pwdHidden) {
                    pwdInput.setTransformationMethod(null);
                    hidePwdButton.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdInput.setTransformationMethod(new PasswordMaskTransformation());
                    hidePwdButton.setImageResource(R.drawable.ic_eye_close);
                }
                // Puts the cursor back at the end of the password after the display mode changes.
                pwdInput.setSelection(pwdInput.getText().length());
                pwdHidden = !pwdHidden;

                break;
        }
    }

    private void resetPassword() {
        final String pwd = pwdInput.getText().toString();
        // Over 15 characters gets its own toast before the pattern check, which would also reject
        // it.
        if (pwd.length() > 15) {
            showToast("密码长度不可超过15位哦");
            return;
        }

        // Needs 6 to 15 letters or digits that are not all digits and not all letters: "abc123"
        // passes, while "123456" and "abcdef" fail.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToastRes(R.string.reg_pwd_error);
            return;
        }

        showLoadingDialog();
        final String yzm = codeInput.getText().toString();
        // 密码加盐后再加密
        final String md5Pwd = AppUtils.md5(pwd + "http://www.site.example/", false);
        final String phone = phoneInput.getText().toString();
        addDisposable(JZApp.getJzNetApi().resetPwd(phone, yzm, md5Pwd, "14").compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<CheckPhoneModel>() {
                    @Override
                    public void accept(CheckPhoneModel resetModel) throws Exception {
                        // The success branch leaves the loading dialog showing here; only the
                        // failure and error branches dismiss it.
                        if (resetModel.isResultOk()) {
                            showToast(resetModel.getDesc());
                            showToast("重新登录中");
                            // A missing extra defaults to 0, so only an explicit lType of 1 yields
                            // true.
                            boolean isTypeOne = getIntent().getIntExtra(PARAM_L_TYPE, 0) == 1;
                            LoginHelper.loginByMobile(ForgetPwdActivity.this, md5Pwd, phone, isTypeOne, false);
                        } else {
                            dismissLoadingDialog();
                            // An empty server description falls back to the generic friendly error
                            // text.
                            if (TextUtils.isEmpty(resetModel.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(resetModel.getDesc());
                            }
                            logger.d("resetPwd failed!" + resetModel);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoadingDialog();
                        showToast(getString(R.string.friendly_error_toast));
                        logger.d("resetPwd failed!", throwable);
                    }
                }));
    }

    private void getVerifyCode() {
        final String phone = phoneInput.getText().toString();
        if (!AppUtils.isMobileNumber(phone)) {
            showToast("请输入正确手机号");
            return;
        }

        //检查该手机号是否已被注册
        addDisposable(JZApp.getJzNetApi().checkPhone(phone).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<CheckPhoneModel>() {
                    @Override
                    public void accept(CheckPhoneModel checkPhoneModel) throws Exception {
                        // Code 0 means the phone is not registered, so no SMS is requested. Code 1
                        // means it is registered and the SMS request proceeds. Any other code
                        // shows the server's description.
                        if (checkPhoneModel.getCode() == 0) {
                            showToast("账号未注册");
                        } else if (checkPhoneModel.getCode() == 1) {
                            // The shared static LoginHelper.imgCodeType is set just before
                            // requestSmsCode, so the value is in place for that call.
                            LoginHelper.imgCodeType = "14";
                            // The get-code button and code field are passed along so LoginHelper
                            // can work with them for this request.
                            LoginHelper.requestSmsCode(ForgetPwdActivity.this, phone, null,
                                    (TextView) findViewById(R.id.btn_get_code), codeInput, false);
                        } else {
                            showToast(checkPhoneModel.getDesc());
                        }
                        dismissLoadingDialog();

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network failure on the registration check only shows a retry toast; no
                        // SMS is requested.
                        dismissLoadingDialog();
                        showToast("网络异常, 请稍后重试!");
                        logger.d("checkPhone failed! ", throwable);
                    }
                }));
    }
}
