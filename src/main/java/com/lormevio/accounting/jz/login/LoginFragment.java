/*
 * Runs the login screen inside LoginsActivity: phone-and-password login plus WeChat and QQ
 * sign-in. onCreateView inflates the layout, wires the listeners and restores the saved phone list
 * and the last login type from UserPrefs. Every login button goes through tryLogin, which compares
 * the target with the stored last login and may ask for confirmation before dispatchLogin runs.
 * Phone login checks the password, asks the server whether the number is registered, then hands
 * off to LoginHelper. Third-party login comes back through onActivityResult, posts signed
 * parameters in loginToServer, and onLoginResult repeats the same-account check before LoginHelper
 * finishes.
 */
package com.lormevio.accounting.jz.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ListBaseAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.RoundedBackgroundDrawable;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PasswordMaskTransformation;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.net.data.LoginResult;
import com.belnorex.yysharelib.ThirdLoginManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every button on the screen and as the item listener for the
 * saved-phone popup.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;
    private EditText phoneEdit;
    private EditText pwdEdit;
    private ImageView hidePwdIcon;
    // true while the password is masked; the next click on the eye reveals it
    private boolean pwdHidden = true;
    /**
     * Created together with phoneListPopup on the first showPhoneList call and null until then,
     * which is why onItemClick checks it.
     */
    private PhoneListAdapter phoneAdapter;
    /**
     * Built by splitting the comma-joined SP_LOGIN_PHONES preference; stays null when nothing was
     * saved.
     */
    private List<String> savedPhones;
    private ListPopupWindow phoneListPopup;

    /**
     * Every login path calls into this activity for toasts, loading dialogs, the login type and
     * tab switching.
     */
    private LoginsActivity loginsActivity;

    private static final String SITE_URL = "http://www.site.example/";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";

    /**
     * Time in milliseconds of the last accepted QQ or WeChat tap. Starting at -1 means the first
     * tap always passes the 2000 ms check, because now minus -1 is larger than 2000.
     */
    private long lastQqClickTime = -1;
    private long lastWechatClickTime = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // The cast requires the fragment to be hosted by LoginsActivity; any other host throws
        // ClassCastException here.
        loginsActivity = (LoginsActivity) getActivity();
        initViews();
        // Runs after initViews because it writes into phoneEdit and relies on rootView being set
        // for findView.
        restoreLoginState();
        return rootView;
    }

    private void restoreLoginState(){
        // Java's split drops trailing empty strings, so a stored value of "111,222," gives the two
        // entries "111" and "222". This matches the "phone," form that the delete button removes.
        String phoneStr = UserPrefs.getString(getContext(), "SP_LOGIN_PHONES");
        if (!TextUtils.isEmpty(phoneStr)) {
            // The drop-down arrow is shown only when there is at least one saved phone to list.
            findView(R.id.ic_arrow).setVisibility(View.VISIBLE);
            savedPhones = Arrays.asList(phoneStr.split(","));
        }

        String lastLoginType = UserPrefs.getString(getContext(), "SP_LAST_LOGIN_TYPE");
        // Phone login refills the last phone with the cursor at the end. WeChat or QQ shows the
        // hint marker next to that button. Any other value changes nothing.
        switch (lastLoginType){
            case "mobile":
                String phone = UserPrefs.getString(getContext(), "SP_LAST_LOGIN_NAME");
                phoneEdit.setText(phone);
                phoneEdit.setSelection(phone.length());
                break;
            case "wechat":
                findView(R.id.hint_weixin).setVisibility(View.VISIBLE);
                break;
            case "qq":
                findView(R.id.hint_qq).setVisibility(View.VISIBLE);
                break;
            default:

        }
    }


    private void initViews() {
        LinearLayout loginLayout = rootView.findViewById(R.id.ll_login);
        // The rounded background below uses a white fill, a translucent black colour and an 11dp
        // radius converted to pixels; the software layer type is set before it is applied.
        loginLayout.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        int roundRadius = AppUtils.dpToPx(getContext(), 11);
        loginLayout.setBackgroundDrawable(new RoundedBackgroundDrawable(getContext(), ContextCompat.getColor(getContext(), R.color.white),
                0, Color.parseColor("#18000000"), roundRadius, 0, roundRadius));

        phoneEdit = findView(R.id.et_phone);
        pwdEdit = findView(R.id.et_pwd);
        // The field starts masked, which matches pwdHidden starting as true.
        pwdEdit.setTransformationMethod(new PasswordMaskTransformation());
        // Both fields get the same watcher because the login button's state depends on both of
        // them.
        addPhoneWatcher(phoneEdit);
        addPhoneWatcher(pwdEdit);

        findView(R.id.btn_forget_pwd).setOnClickListener(this);
        findView(R.id.btn_login).setOnClickListener(this);
        findView(R.id.login_weixin).setOnClickListener(this);
        findView(R.id.login_qq).setOnClickListener(this);
        findView(R.id.ic_arrow).setOnClickListener(this);

        hidePwdIcon = findView(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);

        if (BuildConfig.HIDE_SOCIAL_ENTRIES){
            findView(R.id.third_container).setVisibility(View.GONE);
        }
    }

    private void addPhoneWatcher(EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only when the password has at least 6 characters and the
                // phone passes isMobileNumber. A valid phone with a 5-character password keeps it
                // disabled. The 6 lower bound matches the regex in checkPhoneAndLogin.
                if (pwdEdit.getText().length() > 5 && AppUtils.isMobileNumber(phoneEdit.getText().toString())) {
                    findView(R.id.btn_login).setEnabled(true);
                } else {
                    findView(R.id.btn_login).setEnabled(false);
                }
            }
        });
    }

    /**
     * The return type is inferred from the assignment target, so a wrong view type fails with a
     * ClassCastException at the caller.
     */
    private <T extends View> T findView(int id) {
        return ViewFinder.find(rootView, id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A null transformation shows the password as plain text, and a fresh
            // PasswordMaskTransformation masks it again. The selection call keeps the cursor at
            // the end after each switch.
            case R.id.hide_pwd:
                if (pwdHidden) {
                    pwdEdit.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new PasswordMaskTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                pwdEdit.setSelection(pwdEdit.length());
                pwdHidden = !pwdHidden;
                break;
            // Passes the current phone text, the activity's login type and its PARAM_PENDING_URI
            // extra to ForgetPwdActivity. It starts from the activity with REQUEST_CODE, so the
            // result is delivered to the activity.
            case R.id.btn_forget_pwd: {
                EventTracker.onEvent(getContext(), "forget_pwd", "忘记密码");
                String input = phoneEdit.getText().toString();
                int loginType = loginsActivity.getLoginType();
                Uri pendingUri = (Uri) loginsActivity.getIntent().getParcelableExtra("PARAM_PENDING_URI");
                loginsActivity.startActivityForResult(ForgetPwdActivity.newIntent(getContext(), input, loginType,
                        pendingUri), LoginsActivity.REQUEST_CODE);
            }
            break;
            // All three login buttons go through tryLogin so the account-switch confirmation
            // applies to each of them.
            case R.id.btn_login:
                tryLogin("mobile");
                break;
            case R.id.login_weixin: {
                tryLogin("wechat");
            }
            break;
            case R.id.login_qq:
                tryLogin("qq");
                break;
            case R.id.ic_arrow:
                showPhoneList();
                break;
        }
    }

    /**
     * Called from outside. It does nothing before the view exists or when the phone is empty.
     */
    public void setPhone(String phone) {
        if (phoneEdit != null && !TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
        }
    }

    /**
     * The popup is built only once, so its size comes from the layout heights at the first show;
     * later layout changes do not resize it.
     */
    @SuppressLint("ResourceType")
    private void showPhoneList() {
        final ImageView arrowView = findView(R.id.ic_arrow);
        if (phoneListPopup == null) {
            phoneListPopup = new ListPopupWindow(getContext(), null, R.style.listpopstyle, 0);
            // When the last saved phone is deleted, the arrow is hidden and the popup closes.
            phoneAdapter = new PhoneListAdapter(getContext(), new PhoneListAdapter.OnEmptyListener() {
                @Override
                public void onEmpty() {
                    findView(R.id.ic_arrow).setVisibility(View.GONE);
                    if (phoneListPopup != null) {
                        phoneListPopup.dismiss();
                    }
                }
            });

            // The adapter is filled only when it is created, from the list read in
            // restoreLoginState.
            phoneAdapter.addItems(savedPhones, false);

            phoneListPopup.setAdapter(phoneAdapter);
            phoneListPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            int width = findView(R.id.div_phone).getWidth();
            int totalHeight = findView(R.id.ll_login).getHeight();
            int phoneHeight = findView(R.id.ll_input_phone).getHeight();
            int dividerHeight = AppUtils.dpToPx(getContext(), 30);
            int roundHeight = AppUtils.dpToPx(getContext(), 11);
            phoneListPopup.setWidth(width);
            // The height fills the card below the phone row. For example, with a 600px card, a
            // 100px phone row and density 2 (divider 60px, radius 22px), the height is 600 - 100 -
            // 60 - 44 - 1 = 395px.
            phoneListPopup.setHeight(totalHeight - phoneHeight - dividerHeight - 2 * roundHeight - 1);
            phoneListPopup.setAnchorView(findView(R.id.div_phone));
            phoneListPopup.setOnItemClickListener(this);
            // On dismiss the arrow points down again. It becomes clickable 200 ms later, as the
            // inner comment notes.
            phoneListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    arrowView.setImageResource(R.drawable.ic_triangle_down);
                    // re-enable the arrow a bit later so the dismissing touch does not reopen the list
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrowView.setClickable(true);
                        }
                    }, 200);
                }
            });
        }
        phoneListPopup.show();
        // ListPopupWindow only has a ListView after show(), so the scrollbar is turned off here
        // rather than during setup.
        if (phoneListPopup.getListView().isVerticalScrollBarEnabled()) {
            phoneListPopup.getListView().setVerticalScrollBarEnabled(false);
        }

        // The arrow is non-clickable while the popup is open, so a second tap cannot call show
        // again.
        arrowView.setClickable(false);
        arrowView.setImageResource(R.drawable.ic_triangle_up);
    }

    /**
     * Password rules: longer than 15 characters gets its own toast. Otherwise the regex requires 6
     * to 15 letters or digits that are not all digits and not all letters. For example "abc123"
     * passes, while "123456" and "abc_12" fail.
     */
    private void checkPhoneAndLogin() {
        String pwd = pwdEdit.getText().toString();

        if (pwd.length() > 15) {
            loginsActivity.showToast("密码长度不可超过15位哦");
            return;
        } else if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            loginsActivity.showToastResId(R.string.reg_pwd_error);
            return;
        }

        // The regex rejects spaces, so the trim changes nothing for a password that reaches this
        // point. The hash is taken over the trimmed text plus the fixed suffix.
        final String pwdKey = AppUtils.md5(pwd.trim() + "http://www.site.example/", false);
        final String phone = phoneEdit.getText().toString();
        final boolean loginOne = 1 == loginsActivity.getLoginType();
        // The loading dialog is shown before the network check, so both branches below must
        // dismiss it.
        loginsActivity.showLoadingDialog();

        if (!AppUtils.isNetworkAvailable(loginsActivity)) {
            loginsActivity.dismissLoadingDialog();
            showToast("额,断网了");
        } else {
            // The request is registered with addDisposable and its callbacks are moved to threads
            // by workerSIOThreadChange.
            addDisposable(JZApp.getJzNetApi()
                    .checkPhone(phone)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse response) throws Exception {
                            // Code 0 means the number is not registered, and the activity switches
                            // to the other tab with the phone filled in. Code 1 continues to
                            // LoginHelper. Any other code shows the server's description. The
                            // dialog is dismissed in all three cases.
                            if (response.getCode() == 0) {
                                showToast("账号未注册");
                                loginsActivity.switchTab(false, phone);
                            } else if (response.getCode() == 1) {
                                LoginHelper.loginByMobile(loginsActivity, pwdKey, phone, loginOne, false);
                            } else {
                                showToast(response.getDesc());
                            }
                            loginsActivity.dismissLoadingDialog();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On a network or parsing error the dialog is closed and the failure
                            // is logged with its cause.
                            loginsActivity.dismissLoadingDialog();
                            showToast("网络异常, 请稍后重试!");
                            messageLogger.error("checkPhone failed! ", throwable);
                        }
                    }));

        }
    }

    /**
     * The login proceeds at once when no last type is stored. A WeChat or QQ target proceeds when
     * the last login was by phone or by that same service. A phone target proceeds only when the
     * last login was by phone with exactly the typed number. For example, last "wechat" and target
     * "qq" opens the confirmation dialog.
     */
    private void tryLogin(final String targetType) {
        boolean sameAccount;
        String lastLoginType = UserPrefs.getString(loginsActivity, "SP_LAST_LOGIN_TYPE");
        String lastLoginName = UserPrefs.getString(loginsActivity, "SP_LAST_LOGIN_NAME");

        if (TextUtils.isEmpty(lastLoginType)) {
            sameAccount = true;
        } else if (!TextUtils.equals(targetType, "mobile")) {
            if (TextUtils.equals(lastLoginType, "mobile")) {
                sameAccount = true;
            }else if (TextUtils.equals(lastLoginType, targetType)) {
                sameAccount = true;
            }else {
                sameAccount = false;
            }
        } else {
            String curPhone = phoneEdit.getText().toString();
            if (TextUtils.equals("mobile", lastLoginType) && TextUtils.equals(curPhone, lastLoginName)) {
                sameAccount = true;
            } else {
                sameAccount = false;
            }
        }

        if (sameAccount) {
            dispatchLogin(targetType);
        } else {
            // Picks the label for the previous account. Unknown or missing types fall back to the
            // phone label.
            String lastType;
            if (TextUtils.equals(lastLoginType, "mobile")) {
                lastType = "手机号";
            } else if (TextUtils.equals(lastLoginType, "qq")) {
                lastType = "QQ-";
            } else if (TextUtils.equals(lastLoginType, "wechat")) {
                lastType = "微信-";
            } else {
                lastType = "手机号";
            }

            // The message names the previous account as label plus stored name and asks whether to
            // log in with a new account. Only the positive button continues to dispatchLogin.
            String hintMsg = String.format("您已用%s登录过，确定用新账户登录？", lastType + lastLoginName);
            new ConfirmDialog(loginsActivity)
                    .setMessage(hintMsg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dispatchLogin(targetType);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Phone login runs immediately. WeChat and QQ each ignore a tap within 2000 ms of their own
     * last accepted tap, so a WeChat tap does not block a QQ tap.
     */
    private void dispatchLogin(String loginType) {
        switch (loginType) {
            case "mobile":
                checkPhoneAndLogin();
                break;
            case "wechat":
                // ignore repeated taps within 2 seconds
                long now = System.currentTimeMillis();
                if (now - lastWechatClickTime > 2000) {
                    lastWechatClickTime = now;
                    EventTracker.onEvent(loginsActivity, "login_weichat", "登录-微信");
                    ThirdLoginManager.wechatLogin(LoginFragment.this);
                }
                break;
            case "qq":
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastQqClickTime > 2000) {
                    lastQqClickTime = nowTime;
                    EventTracker.onEvent(loginsActivity, "login_qq", "登录-QQ");
                    ThirdLoginManager.qqLogin(LoginFragment.this);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ThirdLoginManager decides whether this result belongs to a third-party login and reports
        // it through the callback.
        ThirdLoginManager.handleActivityResult(requestCode, resultCode, data, new ThirdLoginManager.LoginCallback() {
            @Override
            public void onCancel(String thirdType, String errMsg) {
                showToast(errMsg);
                messageLogger.error("thirdlogin cancel-->" + errMsg);
            }

            @Override
            public void onFailed(String thirdType, String errMsg, @Nullable Throwable exception) {
                showToast(errMsg);
                messageLogger.error(thirdType + "loginfailed-->" + errMsg, exception);
            }

            @Override
            public void onSuccess(String source, ThirdLoginManager.UserInfo userInfo) {
                // A success without either openId or unionId is treated as a failed authorisation
                // and goes no further.
                if (TextUtils.isEmpty(userInfo.openId) && TextUtils.isEmpty(userInfo.unionId)) {
                    showToast("授权异常，请重试...");
                } else {
                    showToast("授权成功，登录中...");
                    messageLogger.debug(source + "授权成功->" + userInfo);
                    loginToServer(userInfo.openId, userInfo.unionId, source, userInfo.nickName, userInfo.icon, userInfo.gender);
                }
            }
        });
        // The super call runs after the third-party handling, so other result handlers still see
        // the same result.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Builds the third-party login request. cuserid is the current user's id, auth_token is the
     * openId, and the optional name, icon, gender and unionId are added only when non-empty.
     */
    private void loginToServer(final String openId, String unionId, final String phoneType
            , String nickName, String icon, String gender) {
        String uuid = JZApp.getCurrentUser().getUserId();
        // A non-empty icon sets the refreshUserIcon flag in app-wide preferences.
        if (!TextUtils.isEmpty(icon)) {
            UserPrefs.putBoolean(JZApp.getAppContext(), "refreshUserIcon", true);
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("cuserid", uuid);
        params.put("auth_token", openId);
        params.put("type", phoneType);
        if (!TextUtils.isEmpty(nickName)) {
            params.put("crealname", nickName);
        }
        if (!TextUtils.isEmpty(icon)) {
            params.put("cicon", icon);
        }
        if (!TextUtils.isEmpty(gender)) {
            params.put("cgender", gender);
        }
        if (!TextUtils.isEmpty(unionId)) {
            params.put("cunionid", unionId);
        }
        params.put("merchantacctId", MERCHANT_ID);
        params.put("signType", "1");
        params.put("source", AppUtils.getSourceString(loginsActivity));
        // The signature covers only signType, merchantacctId and auth_token plus the key, in this
        // fixed order. Other parameters, including the device info added below, are not part of
        // it.
        String signMsg = String.format(Locale.CHINA, "signType=1&merchantacctId=%s&auth_token=%s&key=%s", MERCHANT_ID,
                openId, "YOUR_SIGN_KEY");
        String sign = AppUtils.md5(signMsg, true);
        messageLogger.debug("sign->%s", sign);
        params.put("signMsg", sign);

        LoginHelper.addDeviceInfo(loginsActivity, params);
        // This subscription is handed to the activity in onSubscribe rather than to the fragment's
        // addDisposable.
        JZApp.getJzNetApi().thirdLogin(params).compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<LoginResult>>() {
                    @Override
                    public void onSuccess(ApiResponse<LoginResult> stringApiResponse) {
                        handleResult(stringApiResponse);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The loading dialog appears when the request is subscribed. It is
                        // dismissed in both handleResult and onError.
                        loginsActivity.showLoadingDialog();
                        loginsActivity.addDisposable(disposable);
                    }

                    public void handleResult(ApiResponse<LoginResult> result) {
                        // Only a result flagged OK goes on to onLoginResult. Otherwise the
                        // server's description is shown and the result is logged.
                        if (result.isResultOk()) {
                            onLoginResult(result.getResult(), phoneType, openId);
                        } else {
                            messageLogger.error("login failed!->" + result);
                            showToast(result.getDesc());
                        }
                        loginsActivity.dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loginsActivity.dismissLoadingDialog();
                        messageLogger.error("login failed!", throwable);
                        ToastUtil.makeText(getContext(), "登录失败,result=" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A null result, or a user with no id, stops with the same toast. Otherwise the account counts
     * as the same one when the last login was by phone or by this service and the stored openId is
     * empty or equal to the new one. When the last login was a different third-party service, it
     * is always treated as the same account, so no second dialog appears here.
     */
    private void onLoginResult(final LoginResult result, final String phoneType, final String openId) {
        if (result == null) {
            messageLogger.error("login ok but null result !");
            showToast("未获取用户数据");
        } else if (result.getUser() == null || TextUtils.isEmpty(result.getUser().getUserId())) {
            messageLogger.error("login result null user !");
            showToast("未获取用户数据");
        } else {
            String lastOpenId = UserPrefs.getString(loginsActivity, "SP_LAST_LOGIN_OPEN_ID");
            String lastType = UserPrefs.getString(loginsActivity, "SP_LAST_LOGIN_TYPE");
            String lastName = UserPrefs.getString(loginsActivity, "SP_LAST_LOGIN_NAME");

            boolean sameAccount;
            if (TextUtils.equals(lastType, "mobile") || TextUtils.equals(phoneType, lastType)) {
                if (TextUtils.isEmpty(lastOpenId) || TextUtils.equals(openId, lastOpenId)) {
                    sameAccount = true;
                } else {
                    sameAccount = false;
                }
            } else {
                sameAccount = true;
            }

            // Computed before the dialog so the confirm button uses the same flag as the direct
            // path.
            final boolean loginOne = loginsActivity.getLoginType() == 1;
            if (sameAccount) {
                LoginHelper.handleLoginResult(loginsActivity, result, phoneType, openId, loginOne, false);
            } else {
                // The label follows the same rules as in tryLogin, with the phone label as the
                // fallback.
                String loginedType;
                if ("qq".equals(lastType)) {
                    loginedType = "QQ-";
                } else if ("wechat".equals(lastType)) {
                    loginedType = "微信-";
                } else {
                    loginedType = "手机号";
                }
                String msg = String.format("您已用%s登录过，确定用新账户登录？", loginedType + lastName);
                new ConfirmDialog(loginsActivity).setMessage(msg)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                LoginHelper.handleLoginResult(loginsActivity, result, phoneType, openId, loginOne, false);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        }
    }


    /**
     * Both toast helpers do nothing when the activity reference is null.
     */
    private void showToast(String msg) {
        if (loginsActivity != null) {
            loginsActivity.showToast(msg);
        }
    }

    private void showToastResId(int resId) {
        if (loginsActivity != null) {
            loginsActivity.showToastResId(resId);
        }
    }

    /**
     * Fills the phone field with the chosen entry and closes the popup, which triggers the dismiss
     * listener that resets the arrow.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (phoneAdapter != null) {
            String s = phoneAdapter.getItem(position);
            phoneEdit.setText(s);
            phoneEdit.setSelection(s.length());
            phoneListPopup.dismiss();
        }
    }

    /**
     * Lists the saved phones. Each row has a delete button that changes both the in-memory list
     * and the stored preference.
     */
    private static class PhoneListAdapter extends ListBaseAdapter<String> {

        private OnEmptyListener listener;

        public PhoneListAdapter(Context context, OnEmptyListener listener) {
            super(context);
            this.listener = listener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_phone_list, parent, false);
                holder = new ViewHolder(view);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final String phone = getItems().get(position);
            // The click listener is set again on every bind, so a recycled row always deletes its
            // current position and phone.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getItems().remove(position);

                    String phones = UserPrefs.getString(getContext(), "SP_LOGIN_PHONES", "");
                    // Removes the "phone," form of the entry from the stored string; for example
                    // "111,222," with 111 deleted becomes "222,".
                    String newPhones = phones.replace(phone + ",", "");
                    UserPrefs.putString(getContext(), "SP_LOGIN_PHONES", newPhones);

                    // onEmpty runs before notifyDataSetChanged, so the popup is dismissed and the
                    // arrow hidden as soon as the list becomes empty.
                    if (getItems().size() == 0 && listener != null) {
                        listener.onEmpty();
                    }
                    notifyDataSetChanged();
                }
            });

            holder.phoneText.setText(phone);

            return view;
        }

        static class ViewHolder {
            TextView phoneText;
            ImageView deleteIcon;

            public ViewHolder(View view) {
                // The holder stores itself as the view's tag, so a recycled convertView returns it
                // through getTag in getView.
                view.setTag(this);
                deleteIcon = view.findViewById(R.id.delete);
                phoneText = view.findViewById(R.id.tv_phone);
            }
        }

        /**
         * Implemented by showPhoneList to react when the user deletes the last saved phone.
         */
        public static interface OnEmptyListener {
            void onEmpty();
        }

    }
}
