/*
 * Runs the registration form: it reads phone, SMS code, password and an optional invite code,
 * keeps the register button enabled only while all inputs pass local checks, and hands the hashed
 * password to LoginHelper. Getting a code first asks the server whether the phone is already
 * registered, and only an unregistered phone goes on to request an SMS code; a registered one is
 * sent to the other tab of the host LoginsActivity. Views are looked up under rootView, so
 * initViews must run after onCreateView inflates the layout, and the host activity must be a
 * LoginsActivity because of the cast.
 */
package com.lormevio.accounting.jz.login;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Switch;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.RoundedBackgroundDrawable;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PasswordMaskTransformation;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private EditText codeEdit;
    private LoginsActivity loginActivity;
    private CheckBox protocolCheckBox;
    private EditText inviteEdit;
    private ImageView hidePwdView;
    /**
     * True while the password is masked; the eye icon click flips it after swapping the
     * transformation.
     */
    private boolean pwdHidden = true;

    private static final String WEB_URL = "http://www.site.example/";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, container, false);
        loginActivity = (LoginsActivity) getActivity();
        initViews();
        return rootView;
    }

    private void initViews() {
        LinearLayout viewGroup = (LinearLayout) rootView.findViewById(R.id.ll_register);
        viewGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        int radius = AppUtils.dpToPx(getContext(), 11f);
        viewGroup.setBackgroundDrawable(new RoundedBackgroundDrawable(getContext(), ContextCompat.getColor(getContext(), R.color.white),
                0, Color.parseColor("#18000000"), radius, 0, radius));
        phoneEdit = findView(R.id.et_phone);
        pwdEdit = findView(R.id.et_pwd);
        pwdEdit.setTransformationMethod(new PasswordMaskTransformation());
        codeEdit = findView(R.id.et_yzm);
        protocolCheckBox = findView(R.id.cb_protocol);
        Switch inviteSwitch = findView(R.id.switch_invite);
        // Syncs the invite row with the switch's initial state, since the listener below only
        // reacts to later changes.
        findView(R.id.rl_invite).setVisibility(inviteSwitch.isChecked() ? View.VISIBLE : View.GONE);
        inviteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findView(R.id.rl_invite).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    EventTracker.trackEvent(getContext(), "open_invite_code", "打开邀请码");
                }
            }
        });
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the text watchers: code longer than 3 chars, password longer than
                // 5, protocol checked and a valid mobile number; here the new check state is used
                // directly instead of reading the box.
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5 &&
                        isChecked && AppUtils.isMobileNumber(phoneEdit.getText().toString())) {
                    findView(R.id.btn_register).setEnabled(true);
                } else {
                    findView(R.id.btn_register).setEnabled(false);
                }
            }
        });

        // Each field re-evaluates the enable rule on every edit, so the button follows whichever
        // input changed last.
        addInputWatcher(phoneEdit);
        addInputWatcher(codeEdit);
        addInputWatcher(pwdEdit);
        inviteEdit = findView(R.id.et_invite);
        findView(R.id.btn_get_code).setOnClickListener(this);
        findView(R.id.btn_register).setOnClickListener(this);
        hidePwdView = findView(R.id.hide_pwd);
        hidePwdView.setOnClickListener(this);
        TextView protocol = findView(R.id.tv_protocol);
        String text = protocol.getText().toString();
        SpannableString spannableString = new SpannableString(text);
        // Colors the last four characters of the protocol label, so for a 10-character label chars
        // 6 to 9 get the highlight color.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), text.length() - 4, text.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        protocol.setText(spannableString);
        protocol.setOnClickListener(this);
    }

    private void addInputWatcher(EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5 &&
                        protocolCheckBox.isChecked() && AppUtils.isMobileNumber(phoneEdit.getText().toString())) {
                    findView(R.id.btn_register).setEnabled(true);
                } else {
                    findView(R.id.btn_register).setEnabled(false);
                }
            }
        });
    }

    private <T extends View> T findView(int id) {
        return ViewFinder.find(rootView, id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_protocol:
                AppUtils.openWebPage(loginActivity, "用户协议", getString(R.string.URL_ABOUT_PRIVACY));
                break;
            case R.id.hide_pwd:
                if (pwdHidden) {
                    pwdEdit.setTransformationMethod(null);
                    hidePwdView.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new PasswordMaskTransformation());
                    hidePwdView.setImageResource(R.drawable.ic_eye_close);
                }
                // Puts the cursor back at the end of the password after its display transformation
                // changes.
                pwdEdit.setSelection(pwdEdit.length());
                pwdHidden = !pwdHidden;
                break;
            case R.id.btn_get_code:
                requestCode();
                break;
            case R.id.btn_register:
                register();
                break;
            default:
                break;
        }
    }

    private void register() {
        String pwd = pwdEdit.getText().toString();
        // Checked before the pattern so an over-long password gets its own message instead of the
        // generic format error.
        if (pwd.length() > 15) {
            showToast("密码长度不可超过15位哦");
            return;
        }

        // Accepts 6 to 15 letters or digits that are neither all digits nor all letters; "abc123"
        // passes, "123456" and "abcdef" fail.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToast(R.string.reg_pwd_error);
            return;
        }
        String code = codeEdit.getText().toString();
        // Only the MD5 of the password with WEB_URL appended is sent, never the typed text.
        String newPwd = AppUtils.md5(pwd + WEB_URL, false);
        String phone = phoneEdit.getText().toString();
        String inviteCode = null;
        try {
            inviteCode = inviteEdit.getText().toString();
        } catch (NullPointerException e) {
            //do nothing
        }
        EventTracker.trackEvent(getContext(), "register_click", "注册-点击注册");
        // Sends phone, code, hashed password and the invite text, which may be empty when the
        // invite row is hidden.
        LoginHelper.registerAccount(loginActivity, phone, code, newPwd, inviteCode);
    }

    /**
     * Prefills the phone field; it does nothing before the view exists or when the phone is empty,
     * and puts the cursor after the last digit.
     */
    public void setPhone(String phone) {
        if (phoneEdit != null && !TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
        }
    }

    /**
     * Validates the phone locally first so no request is made for a malformed number.
     */
    private void requestCode() {
        final String phone = phoneEdit.getText().toString();
        if (!AppUtils.isMobileNumber(phone)) {
            showToast("请输入正确手机号");
            return;
        }
        addDisposable(JZApp.getJzNetApi().checkPhone(phone)
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // Code 0 means unregistered, so the SMS request goes ahead and drives the
                        // get-code button and code field; code 1 means the account exists and the
                        // user is switched to the other tab with the phone carried over.
                        if (response.getCode() == 0) {
                            LoginHelper.requestSmsCode(loginActivity, phone, null, (TextView) findView(R.id.btn_get_code), codeEdit, false);
                        } else if (response.getCode() == 1) {
                            showToast("账号已注册");
                            loginActivity.switchTab(true, phone);
                        } else {
                            showToast(response.getMessage());
                        }
                        // Progress is dismissed on every server reply and also on failure below.
                        loginActivity.dismissProgress();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loginActivity.dismissProgress();
                        showToast("网络异常, 请稍后重试!");
                        messageLogger.error("checkPhone failed! ", throwable);
                    }
                }));
    }

    /**
     * Both toast helpers do nothing when the host activity is null.
     */
    private void showToast(String msg) {
        if (loginActivity != null) {
            loginActivity.showToast(msg);
        }
    }

    private void showToast(int resId) {
        if (loginActivity != null) {
            loginActivity.showToastResource(resId);
        }
    }
}
