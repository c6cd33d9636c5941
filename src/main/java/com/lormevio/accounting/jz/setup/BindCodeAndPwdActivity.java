/*
 * Second step of binding a phone number or resetting a password, where the user enters an SMS code
 * and a new password. onCreate reads the phone, request type and isExist flag from the intent,
 * requests an SMS code at once and, for binding, loads the invite option. The next button is
 * enabled only while both fields meet minimum lengths. onClick validates the password, salts and
 * MD5-hashes it, then routes to bindMergeAccount, LoginHelper.bindPhone or resetPassword. Network
 * subscriptions are registered with addDisposable, and onDestroy releases LoginHelper's dialog and
 * wake lock.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.SingleObserver;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.login.LoginHelper;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.BindResult;
import com.lormevio.accounting.net.data.UserBindInfo;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PasswordMaskTransformation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @see #PARAM_REQ_TYPE
 */
public class BindCodeAndPwdActivity extends KeyboardAwareActivity implements View.OnClickListener {

    /**
     * Source-retained marker put on int parameters and fields that carry BIND_TYPE_BIND or
     * BIND_TYPE_RESET; it declares no members of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BindType {
    }

    //显示密码
    private ImageView hidePwdIcon;
    /**
     * True while the password is masked; it starts true to match the mask initViews installs and
     * flips on each hide_pwd tap.
     */
    private boolean passwordHidden = true;
    //验证码输入、发送
    private EditText etYzm;
    //密码
    private EditText etPwd;
    //手机号
    private String phone;
    //获取验证码按钮
    private TextView btn_get_code;

    private static final String PARAM_PHONE_NO = "phoneno";
    //绑定类型:绑定手机号/重置密码
    private static final String PARAM_REQ_TYPE = "phonetype";
    /**
     * Default request type, used when the intent has no PARAM_REQ_TYPE extra.
     */
    public static final int BIND_TYPE_BIND = 0;
    /**
     * Reset hides the invite section, retitles the screen and labels the button "确定".
     */
    public static final int BIND_TYPE_RESET = 1;
    @BindType
    private int reqType;
    //密码加盐,摘要后发送至服务器
    private static final String PASSWORD_SALT = "http://www.site.example/";

    /**
     * Intent key for isExist; a missing extra reads as false.
     */
    private static String PARAM_EXIST = "PARAM_EXIST";

    /**
     * Only consulted together with BIND_TYPE_BIND, where true sends the submit to bindMergeAccount
     * instead of LoginHelper.bindPhone.
     */
    private boolean isExist = false;

    /**
     * Overload that always passes isExist as false.
     */
    public static Intent createIntent(Context context, String phoneNo, @BindType int reqType) {
        return createIntent(context, phoneNo, reqType, false);
    }

    public static Intent createIntent(Context context, String phoneNo, @BindType int reqType, boolean isExist) {
        Intent intent = new Intent(context, BindCodeAndPwdActivity.class);
        intent.putExtra(PARAM_PHONE_NO, phoneNo);
        intent.putExtra(PARAM_REQ_TYPE, reqType);
        intent.putExtra(PARAM_EXIST, isExist);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_and_password);
        initViews();
        // initViews must run first because it reads phone and creates btn_get_code and etYzm,
        // which this call receives.
        LoginHelper.requestSmsCode(this, phone, null, btn_get_code, etYzm, false);

        if (reqType == BIND_TYPE_BIND) {
            loadInviteOption();
        }
    }

    private void initViews() {
        phone = getIntent().getStringExtra(PARAM_PHONE_NO);
        if (TextUtils.isEmpty(phone)) {
            showToast("获取手机号失败!");
            finish();
        }
        // An intent without the extra is treated as a bind request.
        reqType = getIntent().getIntExtra(PARAM_REQ_TYPE, BIND_TYPE_BIND);
        isExist = getIntent().getBooleanExtra(PARAM_EXIST, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With an immersive status bar the toolbar is padded by the bar's height so its content
        // sits below it.
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        // Only reset hides the invite block here; for binding, loadInviteOption decides its
        // visibility.
        if (reqType == BIND_TYPE_RESET) {
            setTitle("重置密码");
            findViewById(R.id.ll_invite).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tv_phone_number)).setText("验证码已发送至：" + AppUtils.maskPhoneNumber(phone));
        setCardBackground(findViewById(R.id.ll_input));
        hidePwdIcon = (ImageView) findViewById(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);
        TextView next = (TextView) findViewById(R.id.btn_next);
        next.setText(reqType == BIND_TYPE_RESET ? "确定" : "绑定");
        next.setOnClickListener(this);
        btn_get_code = (TextView) findViewById(R.id.btn_get_code);
        btn_get_code.setOnClickListener(this);
        TextView exception = (TextView) findViewById(R.id.btn_exception);
        String text = exception.getText().toString();
        SpannableString ss = new SpannableString(text);
        // Colors only the last four characters of the existing label, spanning from length - 4 to
        // length.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), text.length() - 4, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        exception.setText(ss);
        exception.setOnClickListener(this);

        etYzm = (EditText) findViewById(R.id.et_yzm);
        // Both fields get the same watcher, so editing either one re-evaluates the button state
        // from both lengths.
        watchInputs(etYzm);
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etPwd.setTransformationMethod(new PasswordMaskTransformation());
        watchInputs(etPwd);
    }

    /**
     * Shows the invite block only when the response succeeds and invites are enabled; any other
     * result or an error hides it. The inner rl_invite panel follows the switch, both at first and
     * on each change.
     */
    private void loadInviteOption() {
        addDisposable(JZApp.getJzNetApi()
                .queryUserBind(JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<UserBindInfo>>() {
                    @Override
                    public void accept(ApiResponse<UserBindInfo> userBindInfo) throws Exception {
                        if (userBindInfo.isSuccess() && userBindInfo.getResult().isInviteEnabled()) {
                            findViewById(R.id.ll_invite).setVisibility(View.VISIBLE);
                            final Switch switchButton = (Switch) findViewById(R.id.switch_invite);
                            findViewById(R.id.rl_invite).setVisibility(switchButton.isChecked() ? View.VISIBLE : View.GONE);
                            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean
                                        isChecked) {
                                    findViewById(R.id.rl_invite).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                                }
                            });
                        } else {
                            findViewById(R.id.ll_invite).setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("queryUserBind failed ", throwable);
                        findViewById(R.id.ll_invite).setVisibility(View.GONE);
                    }
                }));
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    /**
     * Enables btn_next when the code has at least 4 characters and the password at least 6.
     * Example: code "1234" with password "abc12" keeps it disabled until a sixth password
     * character is typed.
     */
    private void watchInputs(EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etYzm.getText().length() > 3 && etPwd.getText().length() > 5) {
                    findViewById(R.id.btn_next).setEnabled(true);
                } else {
                    findViewById(R.id.btn_next).setEnabled(false);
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
            case R.id.btn_get_code:
                LoginHelper.requestSmsCode(this, phone, null, btn_get_code, etYzm, false);
                break;
            case R.id.btn_next:
                String pwd = etPwd.getText().toString();
                // Passwords longer than 15 characters get this specific message before the pattern
                // test runs.
                if (pwd.length() > 15) {
                    showToast("密码长度不可超过15位哦");
                    return;
                }
                // Requires 6 to 15 ASCII letters or digits, not all digits and not all letters.
                // Example: "abc123" passes, while "123456" and "abcdef" fail.
                if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
                    showToastResource(R.string.reg_pwd_error);
                    return;
                }
                // Hashed only after validation, so every path below receives the salted MD5
                // digest, never the typed password.
                pwd = AppUtils.md5(pwd + PASSWORD_SALT, false);
                String yzm = etYzm.getText().toString();
                //绑定手机号
                if(isExist && reqType == BIND_TYPE_BIND){
                    bindMergeAccount(yzm, pwd);
                } else if (reqType == BIND_TYPE_BIND) {
                    //绑定手机号
                    EventTracker.onEvent(asContext(), "bind_phone", "绑定手机号");
                    String userId = JZApp.getCurrentUser().getUserId();
                    EditText et_invite = (EditText) findViewById(R.id.et_invite);
                    LoginHelper.bindPhone(this, userId, phone, yzm, pwd, et_invite.getText().toString(), true);
                } else {
                    //重置密码
                    EventTracker.onEvent(asContext(), "modify_pwd", "修改密码");
                    resetPassword(yzm, pwd);
                }
                break;
            case R.id.hide_pwd:
                //显示/隐藏密码
                if (passwordHidden) {
                    // A null transformation shows the password as plain text.
                    etPwd.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    etPwd.setTransformationMethod(new PasswordMaskTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                // Puts the cursor back at the end of the text after the transformation change.
                etPwd.setSelection(etPwd.length());
                passwordHidden = !passwordHidden;
                break;
        }
    }

    /**
     * Subscribes with a SingleObserver, so the disposable is registered and progress shown in
     * onSubscribe, and both outcomes dismiss the progress. On success UserAccountActivity is
     * started without finishing this screen; otherwise the server's description is shown.
     */
    private void bindMergeAccount(String yzm, final String pwd){
        JZApp.getJzNetApi().bindMergeAccount(JZApp.getCurrentUserId(), phone, null, null,
                "mobile", null, null, "1", yzm, pwd)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<BindResult>>() {
                       @Override
                       public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                           addDisposable(disposable);
                           showProgress();
                       }

                       @Override
                       public void onSuccess(ApiResponse<BindResult> userBindRespose) {
                           dismissProgress();
                           if (userBindRespose.isSuccess()) {
                               showToast("绑定成功");
                               startActivity(new Intent(asContext(), UserAccountActivity.class));
                           } else {
                               showToast(userBindRespose.getDesc());
                               logger.d("bindMergeAccount err code = " + userBindRespose.getCode());
                           }
                       }

                       @Override
                       public void onError(Throwable e) {
                           dismissProgress();
                           showToast("绑定出错了!,请重试");
                           logger.d("bindMergeAccount failed ", e);
                       }
                   }
                );
    }

    /**
     * 重置密码
     */
    private void resetPassword(String yzm, final String pwd) {
        // Progress is shown before subscribing and dismissed only on failure paths; on success
        // this method leaves it up and hands the hashed password and phone to loginByMobile.
        showProgress();
        addDisposable(JZApp.getJzNetApi().resetPwd(phone, yzm, pwd, "13")
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse resetResult) throws Exception {
                        if (resetResult.isSuccess()) {
                            LoginHelper.loginByMobile(getBaseActivity(), pwd, phone, false, true);
                        } else {
                            dismissProgress();
                            // An empty description from the server falls back to the generic
                            // friendly error string.
                            if (TextUtils.isEmpty(resetResult.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(resetResult.getDesc());
                            }
                            logger.d("resetPwd failed!" + resetResult);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        showToast(getString(R.string.friendly_error_toast));
                        BindCodeAndPwdActivity.this.logger.d("resetPwd failed!", throwable);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Releases LoginHelper's dialog and wake lock before the base class tears the activity
        // down.
        LoginHelper.dismissDialogAndReleaseWakeLock();
        super.onDestroy();
    }
}
