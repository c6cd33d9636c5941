/*
 * Drives the app's phone-based account flows: requesting SMS codes with an image-code fallback,
 * signed phone login, registration, phone binding, and opening the group link from the about-us
 * data. Every network call goes through JZApp.getJzNetApi() and is moved to worker threads by a
 * JZApp transformer. Each call is tied to the calling BaseActivity through addDisposable,
 * showDialog and dismissDialog. Login and registration both end in finishLogin, reached through
 * handleLoginResult or saveUserThenLogin, which makes the returned user current, starts syncing,
 * records last-login preferences and picks the next screen. The static imgCodeDialog and wakeLock
 * fields are shared by the SMS-code methods, so only one image-code dialog and one countdown lock
 * are tracked at a time, and dismissDialogAndReleaseWakeLock clears both.
 */
package com.lormevio.accounting.jz.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.AlertDialog;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.SelectionHolder;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.IdentityActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.jz.invite.InviteUserActivity;
import com.lormevio.accounting.jz.setup.BindInputPhoneActivity;
import com.lormevio.accounting.jz.setup.UserAccountActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.ImgCodeData;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.net.data.TokenData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Base64Util;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.push.util.PushUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so state lives only in the static fields below and in the BaseActivity
 * passed to each method, whose dialogs, toasts and disposables the methods use.
 */
public class LoginHelper {

    /**
     * Signing constants for loginByMobile: SIGN_KEY is appended as the final key= pair of the
     * signed text but is never sent as a parameter, while SIGN_TYPE_MD5 and MERCHANT_ACCT_ID are
     * both signed and sent; bindPhone also passes SIGN_TYPE_MD5.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String SIGN_TYPE_MD5 = "1";
    private static final String MERCHANT_ACCT_ID = "YOUR_MERCHANT_ACCT_ID";

    /**
     * Parameter names for the login request; the first four also name the pairs inside the signed
     * text, so renaming one changes both the request and the signature input.
     */
    private static final String KEY_SIGN_TYPE = "signType";
    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String KEY_MOBILE_NO = "mobileNo";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_SIGN_MSG = "signMsg";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_CUSER_ID = "cuserid";

    /**
     * Partial wake lock taken when a countdown starts and released, then set to null, when the
     * countdown completes or errors or when dismissDialogAndReleaseWakeLock runs; the null checks
     * keep a second release from happening.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Read into every SMS-code request as its type; it is public, so other code can change it
     * before a request, and the image-code dialog's dismiss listener puts it back to its starting
     * value.
     */
    public static String imgCodeType = "13";//图形验证码类型
    /**
     * The one image-code dialog being tracked: showImgCodeDialog replaces it, refreshImgCode reads
     * it, and a successful code request or a countdown start dismisses it and sets it to null.
     */
    public static Dialog imgCodeDialog;

    /**
     * Asks the server to send an SMS code to mobileNo through the register or the normal endpoint.
     * imgCode is null on the first try and holds the user's typed image code when called again
     * from the dialog. A result code of 1 starts the countdown, 2 opens the image-code dialog with
     * the returned picture, and any other code shows the server's message.
     */
    public static void requestSmsCode(final BaseActivity activity, final String mobileNo, @Nullable final String imgCode,
                                      final TextView button, final EditText codeEdit, final boolean register) {
        long time = System.currentTimeMillis();
        final String type = imgCodeType;//图形验证码类型
        // The sign value is an md5 of the phone number, the current time in milliseconds and a
        // fixed string, joined without separators; the same time value is sent alongside it.
        String sing = AppUtils.md5(mobileNo + time + "YOUR_SMS_SIGN_SALT", false);
        String codeType = "0";
        Single<ApiResponse<ImgCodeData>> observable;
        if (register) {
            observable = JZApp.getJzNetApi().getRegisterSmsCode(mobileNo, type, codeType, time, sing, imgCode);
        } else {
            observable = JZApp.getJzNetApi().getSmsCode(mobileNo, type, codeType, time, sing, imgCode);
        }
      // onSubscribe adds the subscription to the activity's disposables, so it ends with the
      // activity, and shows the progress dialog before the request runs.
      observable.compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<ImgCodeData>>() {
                @Override
                public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    activity.addDisposable(d);
                    activity.showDialog();
                }
                @Override
                public void onSuccess(ApiResponse<ImgCodeData> response) {
                    String imageBase64 = null;
                    // Code 1 means the SMS was sent. startCountdown already closes and clears any
                    // image-code dialog, so the check below finds the field null in that case.
                    if (response.getCode() == 1) {//验证码正确
                        EventTracker.onEvent(activity, "register_img_success", "注册-图片验证码成功");
                        startCountdown(activity, button, codeEdit);
                        activity.showToast("发送验证码成功");
                        //验证码正确,就把弹出的验证码Dialog消失
                        if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
                            imgCodeDialog.dismiss();
                            imgCodeDialog = null;
                        }
                    } else if (response.getCode() == 2) {//弹出二次验证
                        // With code 2 the result may carry a Base64 image. A null result still
                        // opens the dialog, just without a picture, because showImgCodeDialog
                        // skips decoding when the string is null.
                        if (response.getResult() != null) {
                            imageBase64 = response.getResult().getImage();
                        }
                        showImgCodeDialog(activity, imageBase64, mobileNo, button, codeEdit, register);
                    } else {//其它状态说明异常
                        activity.showToast(response.getDesc());
                        // A non-empty imgCode means this call came from the dialog's submit
                        // button, so a rejected answer loads a fresh image into the open dialog; a
                        // first request without an image code has no dialog to refresh.
                        if (!TextUtils.isEmpty(imgCode)) {
                            refreshImgCode(activity, mobileNo);
                        }
                    }
                    // Runs on every result path, including code 2, so the progress dialog never
                    // stays up behind the image-code dialog.
                    activity.dismissDialog();
                }
                @Override
                public void onError(Throwable e) {
                    // Network or parsing failures only log, toast and hide the progress dialog; no
                    // countdown starts and the button keeps its current state.
                    activity.logger.d("getImgCode failed! ", e);
                    activity.showToast("请求数据失败!");
                    activity.dismissDialog();
                }
            });
    }

    /**
     * Builds and shows the image-code dialog and stores it in imgCodeDialog so later calls can
     * reach it. The refresh button asks for a new image. The submit button sends requestSmsCode
     * again with the typed code, which on success closes this dialog through the static field.
     */
    public static void showImgCodeDialog(final BaseActivity activity, String imgCode, final String mobileNo, final TextView button,
                                         final EditText codeEdit, final boolean register) {

        imgCodeDialog = new Dialog(activity, R.style.dialog2);
        imgCodeDialog.setContentView(R.layout.dialog_img_code);
        // Touching outside does not close the dialog, so it closes only after a successful code or
        // when the user backs out.
        imgCodeDialog.setCanceledOnTouchOutside(false);
        // Whenever the dialog closes, by success or by the user, imgCodeType returns to its
        // starting value for the next request.
        imgCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                imgCodeType = "13";
            }
        });

        final EditText codeText = (EditText) imgCodeDialog.findViewById(R.id.et_code);//用户输入的图片验证码
        codeText.setText(null);
        // A null image string leaves the ImageView as laid out; otherwise the Base64 text is
        // decoded to bytes and then to a bitmap.
        byte[] buffer = imgCode == null ? null : Base64Util.decode(imgCode.getBytes());
        if (buffer != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            ImageView iv = (ImageView) imgCodeDialog.findViewById(R.id.iv_code);
            iv.setImageBitmap(bitmap);
        }

        imgCodeDialog.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {//刷新按钮
            @Override
            public void onClick(View v) {
                refreshImgCode(activity, mobileNo);
            }
        });

        imgCodeDialog.findViewById(R.id.btn_send_code).setOnClickListener(new View.OnClickListener() {//提交验证码按钮
            @Override
            public void onClick(View v) {
                String code = codeText.getText().toString();
                // An empty entry only shows a toast; no request is sent.
                if (TextUtils.isEmpty(code)) {
                    activity.showToast("请输入验证码");
                } else {
                    EventTracker.onEvent(activity, "register_submit_img", "注册-点击提交图片验证码");
                    requestSmsCode(activity, mobileNo, code, button, codeEdit, register);
                }
            }
        });

        // Showing is posted to the UI handler and skipped if the activity has been destroyed by
        // then, since a dialog cannot be shown over a destroyed activity.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    imgCodeDialog.show();
                }
            }
        });
    }

    /**
     * Starts the resend countdown after a code was sent. It closes any image-code dialog and takes
     * a partial wake lock so the CPU keeps the timer running with the screen off. It then clears
     * the code field and disables the button until the count ends.
     */
    public static void startCountdown(final BaseActivity activity, final TextView button, final EditText codeEdit) {
        if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
            imgCodeDialog.dismiss();
            imgCodeDialog = null;
        }

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, activity.getClass().getName());
        wakeLock.acquire();

        codeEdit.setText(null);
        button.setEnabled(false);//将获取验证码按钮设为不可用
        // interval emits 0, 1, 2 and so on, starting at once and then every second. The map turns
        // tick n into 60 - n - 1, so tick 0 gives 59 and tick 59 gives 0. take(60) stops after
        // tick 59, so the button counts from 59 down to 0 and then completes.
        Observable.interval(0L, 1L, TimeUnit.SECONDS).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long aLong) throws Exception {
                return 60 - aLong.intValue() - 1;
            }
        }).take(60L).compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        // Added to the activity's disposables, so leaving the activity stops the
                        // ticks. onComplete then does not run, and the lock is only released
                        // through dismissDialogAndReleaseWakeLock.
                        activity.addDisposable(d);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        button.setText(integer + "s后重新获取");
                        button.setTextColor(ContextCompat.getColor(activity, R.color.text_second));
                    }

                    // An error releases the lock but leaves the button disabled and showing the
                    // last count.
                    @Override
                    public void onError(Throwable e) {
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        // Only a finished count re-enables the button and switches it to the
                        // resend text in the lighter color.
                        button.setEnabled(true);
                        button.setText("重新获取");
                        button.setTextColor(ContextCompat.getColor(activity, R.color.text_third));
                    }
                });
    }

    /**
     * Fetches a new image code for mobileNo and puts it into the current imgCodeDialog, clearing
     * the typed code. It relies on imgCodeDialog having been set by showImgCodeDialog. A server
     * rejection shows its description and a network failure a generic toast.
     */
    public static void refreshImgCode(final BaseActivity activity, String mobileNo) {
        activity.addDisposable(JZApp.getJzNetApi().getImgCode(mobileNo)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ImgCodeData>>() {
                    @Override
                    public void accept(ApiResponse<ImgCodeData> response) throws Exception {
                        if (response.isSuccess() && response.getResult() != null) {
                            if (response.getResult() != null && response.getResult().getImage() != null) {
                                byte[] buffer = Base64Util.decode(response.getResult().getImage().getBytes());
                                ImageView iv = (ImageView) imgCodeDialog.findViewById(R.id.iv_code);
                                iv.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));

                                EditText et = (EditText) imgCodeDialog.findViewById(R.id.et_code);
                                et.setText(null);
                            }
                            // The dialog may have been closed while the request ran; in that case
                            // it is shown again with the new image.
                            if (!imgCodeDialog.isShowing()) {
                                imgCodeDialog.show();
                            }

                        } else {
                            activity.showToast(response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.logger.d("refreshImgCode failed! ", throwable);
                        activity.showToast("请求数据失败!");
                    }
                }));
    }

    /**
     * Clears the static dialog reference, dismissing the dialog first if it is showing, and
     * releases any held countdown wake lock. Both fields end up null, so a second call does
     * nothing.
     */
    public static void dismissDialogAndReleaseWakeLock() {
        if (imgCodeDialog != null) {
            if (imgCodeDialog.isShowing()) {
                imgCodeDialog.dismiss();
                imgCodeDialog = null;
            } else {
                imgCodeDialog = null;
            }
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Logs in with phone number and password through a signed request. The signature and the
     * request parameters are built here, plus the device fields from addDeviceInfo. On success the
     * result goes to handleLoginResult with type mobile and no ckey.
     */
    public static void loginByMobile(final BaseActivity activity, String pwd, String mobileNo, final boolean overwrite, final boolean fastLogin) {

        // The signed text joins signType, merchantacctId, mobileNo and pwd as key=value pairs with
        // & in this fixed order, then key= and SIGN_KEY. For number 139 and password p it reads
        // signType=1&merchantacctId= followed by MERCHANT_ACCT_ID, then &mobileNo=139&pwd=p&key=
        // and SIGN_KEY, so the append order must not change.
        String sign = new StringBuilder()
                .append(KEY_SIGN_TYPE)
                .append("=")
                .append(SIGN_TYPE_MD5)
                .append("&")
                .append(KEY_MERCHANT_ACCT_ID)
                .append("=").append(MERCHANT_ACCT_ID)
                .append("&")
                .append(KEY_MOBILE_NO)
                .append("=").append(mobileNo)
                .append("&")
                .append(KEY_PWD)
                .append("=").append(pwd)
                .append("&")
                .append("key=").append(SIGN_KEY).toString();

        sign = AppUtils.md5(sign, true);

        Map<String, String> parameters = new HashMap<>();
        parameters.put(KEY_SIGN_TYPE, SIGN_TYPE_MD5);
        parameters.put(KEY_MERCHANT_ACCT_ID, MERCHANT_ACCT_ID);
        parameters.put(KEY_MOBILE_NO, mobileNo);
        parameters.put(KEY_PWD, pwd);
        parameters.put(KEY_SIGN_MSG, sign);
        // cuserid and source are sent but not signed; cuserid is the id of the user current before
        // login, so JZApp.getCurrentUser() must not be null here.
        parameters.put(KEY_CUSER_ID, JZApp.getCurrentUser().getUserId());
        parameters.put(KEY_SOURCE, AppUtils.getSourceString(activity.getApplicationContext()));

        activity.showDialog();
        // The progress dialog cannot be cancelled while the login request runs.
        activity.setDialogCancelable(false);
        activity.addDisposable(JZApp.getJzNetApi().login(addDeviceInfo(activity, parameters))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<LoginData>>() {
                    @Override
                    public void accept(ApiResponse<LoginData> response) throws Exception {
                        if (response.isSuccess()) {
                            LoginHelper.handleLoginResult(activity, response.getResult(), "mobile", null, overwrite, fastLogin);
                        } else {
                            activity.logger.d("login failed!->" + response);
                            activity.showToast(response.getDesc());
                        }
                        // Hidden right after handleLoginResult starts its asynchronous save, so
                        // the later steps run without this progress dialog; finishLogin calls
                        // dismissDialog again at its end.
                        activity.dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.logger.d("login failed!", throwable);
                        // Network failures show the exception's message in the toast, while server
                        // rejections show the response description.
                        ToastUtil.makeText(activity.getContext(), "登录失败,result=" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        activity.dismissDialog();
                    }
                }));
    }

    /**
     * Registers a phone account with the SMS code yzm, the password and an optional invite code,
     * plus device info. On success the returned appId and accessToken are stored, the phone number
     * is set on the current user, and saveUserThenLogin saves that user and runs finishLogin. A
     * server rejection only shows its message; a network failure only logs and hides the progress
     * dialog.
     */
    public static void registerAccount(final BaseActivity activity, final String mobileNo, final String yzm, final String pwd,
                                       String code) {
        HashMap<String, String> map = new HashMap<>();
        map.put("inviteCode", code);
        map.put("cmobileno", mobileNo);
        map.put("yzm", yzm);
        map.put("pwd", pwd);
        // addDeviceInfo fills the same map it is given, so its return value is not needed here.
        addDeviceInfo(activity, map);
        activity.showDialog();
        activity.addDisposable(JZApp.getJzNetApi()
                .register(map)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<TokenData>>() {
                    @Override
                    public void accept(ApiResponse<TokenData> response) throws Exception {
                        if (response.isSuccess()) {
                            //保存accessToken, appId
                            TokenData data = response.getResult();
                            // A null token result skips storing the tokens but still continues to
                            // the save and login.
                            if (data != null) {
                                UserPrefs.putString(activity, "appId", data.getAppId());
                                UserPrefs.putString(activity, "accessToken", data.getAccessToken());
                            }

                            activity.showToast(activity.getString(R.string.reg_success_toast));

                            EventTracker.onEvent(activity, "register_success", "注册-注册成功");
                            // The locally current user becomes the registered account; only its
                            // phone number changes before it is saved.
                            User currentUser = JZApp.getCurrentUser();
                            currentUser.setMobileNo(mobileNo);
                            saveUserThenLogin(activity, currentUser);
                        } else {
                            activity.showToast(response.getDesc());
                        }

                        activity.dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.logger.d("request register failed", throwable);
                        activity.dismissDialog();
                    }
                }));
    }

    /**
     * Saves the user through the user service, then runs finishLogin as a mobile login with no
     * ckey and fastLogin false. A save failure only toasts, and the flow stops there.
     */
    private static void saveUserThenLogin(final BaseActivity activity, final User user) {
        activity.addDisposable(DataManager.getInstance().getUserService()
                .saveUser(activity, user)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        finishLogin(activity, user, "mobile", null ,false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.logger.d("saveUser failed ", throwable);
                        activity.showToast("保存出错");
                    }
                }));
    }

    /**
     * Adds device fields to parameters and returns the same map. The OS string joins Android_, the
     * release and the build display id and is cut to 64 characters, so a 70-character string keeps
     * its first 64. Push ids and the IMEI are added only when non-empty, so those keys may be
     * missing.
     */
    public static Map<String, String> addDeviceInfo(BaseActivity activity, Map<String, String> parameters) {
        parameters.put("cmodel", Build.MODEL);
        String os = "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY;
        if (os.length() > 64) {
            os = os.substring(0, 64);
        }
        parameters.put("cphoneos", os);
        parameters.put("cphonebrand", Build.BRAND);

        String getuiId = PushUtils.getGetuiId(activity.getContext());
        if (!TextUtils.isEmpty(getuiId)) {
            parameters.put("cgetuiid", getuiId);
        }

        String xiaomi = PushUtils.getXiaomiId(activity.getContext());
        String huawei = PushUtils.getHuaweiId(activity.getContext());
        if (!TextUtils.isEmpty(xiaomi)) {
            parameters.put("cxmid", xiaomi);
        }
        if (!TextUtils.isEmpty(huawei)) {
            parameters.put("chwid", huawei);
        }
        String imei = AppUtils.getImei(activity);
        if (!TextUtils.isEmpty(imei)) {
            parameters.put("cimei", imei);
        }

        // cres is width*height of the default display from Display.getSize, which reports the
        // usable area, for example 1080*1794 rather than 1080*1920 when system bars are excluded.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        parameters.put("cres", point.x + "*" + point.y);
        return parameters;
    }

    /**
     * Stores the login tokens, checks the returned user, saves it with the login data and then
     * hands off to finishLogin. A null user, or one with both an empty phone number and an empty
     * nickname, stops with an error toast after the tokens are already stored. overwrite goes to
     * saveLoginData, and a false result there ends the login with a conflict toast.
     */
    protected static void handleLoginResult(final BaseActivity activity, LoginData responseData, final String type, final String ckey,
                                            boolean overwrite, final boolean fastLogin) {
        UserPrefs.putString(activity, "appId", responseData.getAppId());
        UserPrefs.putString(activity, "accessToken", responseData.getAccessToken());

        final User user = responseData.getUser();
        if (user == null || (TextUtils.isEmpty(user.getMobileNo()) //handleLoginResult方法是将返回的user对象信息保存到数据库
                && TextUtils.isEmpty(user.getNickName()))) {
            activity.showToast("服务数据出错!");
            return;
        }

        DataManager.getInstance().getLoginService()
                .saveLoginData(activity, user, responseData, overwrite)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {//如果保存成功，则开始login
                            finishLogin(activity, user, type, ckey, fastLogin);
                        } else {
                            activity.showToast("登录失败, 数据冲突");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        activity.logger.d("updateOldUserMsg failed ", error);
                        activity.showToast("保存出错");
                    }
                });
    }

    /**
     * Completes a login once the user is saved. It reloads the user by id, makes it current, posts
     * state events, starts the sync and signature services, records last-login preferences and
     * chooses the next screen. type and ckey only feed the preferences; fastLogin skips enabling
     * the user state and the gesture reminder and leads to the account screen instead of the main
     * screen.
     */
    protected static void finishLogin(final BaseActivity activity, final User loginUser, final String type, final String ckey,
                                      final boolean fastLogin) {
        final Context context = activity.getApplicationContext();
        final DataManager dm = DataManager.getInstance();
        // The user lookup is chained after the last-sync-time query, so it runs only once that
        // query emits; an error in either reaches the error consumer, which only logs and hides
        // the progress dialog.
        dm.getSyncService().getLastSyncTime(context, loginUser.getUserId())
                .flatMap(new Function<Long, SingleSource<User>>() {
                    @Override
                    public SingleSource<User> apply(Long lastSyncTime) throws Exception {
                        return dm.getUserService().getUserById(context, loginUser.getUserId());
                    }
                })
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        // From here the reloaded user is current and drives the remaining steps,
                        // except the phone check further down, which reads loginUser.
                        JZApp.setCurrentUser(user);//登录成功的user

                        UserState state = new UserState(JZApp.getCurrentUser());
                        // A normal login enables the posted state and, when neither a gesture nor
                        // a fingerprint password is set, stores a flag to remind the user to turn
                        // one on; this needs getUserExtra to be non-null. A fast login posts the
                        // state unchanged.
                        if (!fastLogin) {
                            state.setEnabled(true);

                            //未设置手势或指纹密码时提醒开启
                            UserExtra extra = user.getUserExtra();
                            boolean hasGesture = extra.hasGesturePwd();
                            boolean hasFinger = extra.hasFingerPwd(activity);
                            if (!hasGesture && !hasFinger) {
                                UserPrefs.putBoolean(activity, "remindOpenGesture", Boolean.TRUE);
                            }
                        }
                        JZApp.getEBus().post(state);
                        JZApp.getEBus().post(new DataChangedEvent2(user));
                        // Sync is started for this user and the same id is then recorded as the
                        // current sync user.
                        SyncService.startSyncForUser(context, true, user.getUserId());//同步云端数据

                        SyncService.setCurrentSyncUserId(user.getUserId());
                        SignatureService.startSignature(context);
                        GenerateDefaultUserData.upgradeV12FundAccountData(context);

                        JZApp.getEBus().post(new SelectionHolder(-1));

                        UserPrefs.putString(context, "userId", user.getUserId());
                        UserPrefs.putString(context, "SP_LAST_LOGIN_ID", user.getUserId());
                        UserPrefs.putString(context, "SP_LAST_LOGIN_TYPE", type);

                        String userName = user.getRealName();
                        String ckeyStr = ckey;
                        // For mobile logins with a phone number, the number replaces ckey and the
                        // display name and moves to the front of the comma-separated
                        // SP_LOGIN_PHONES list. For example, stored b,a, with a login by a removes
                        // a, and writes a,b, so the newest number comes first and appears once.
                        // Other types keep ckey and the real name.
                        if ("mobile".equals(type) && !TextUtils.isEmpty(user.getMobileNo())) {
                            ckeyStr = user.getMobileNo();
                            String phones = UserPrefs.getString(context, "SP_LOGIN_PHONES", "");
                            String anyPhon = ckeyStr + ",";
                            phones = phones.replace(anyPhon, "");
                            UserPrefs.putString(context, "SP_LOGIN_PHONES", anyPhon + phones);
                            userName = ckeyStr;
                        }
                        UserPrefs.putString(context, "SP_LAST_LOGIN_NAME", userName);
                        UserPrefs.putString(context, "SP_LAST_LOGIN_OPEN_ID", ckeyStr);
                        UserPrefs.putString(context, "SP_LAST_LOGIN_NUMBER", user.getMobileNo());

                        activity.dismissDialog();

                        // A pending URI passed in the launching intent is handed to
                        // JZApp.setPendingUri before this screen moves on.
                        Uri uri = activity.getIntent().getParcelableExtra("PARAM_PENDING_URI");
                        if (uri != null) {
                            JZApp.setPendingUri(uri);
                        }

                        // doNormalJump is read as text. Missing or empty means true, and
                        // Boolean.valueOf gives true only for true in any letter case, so any
                        // other value, such as no or 0, returns to the caller with RESULT_OK
                        // instead of navigating.
                        boolean normalJump = true;
                        String normalJumpParam = activity.getIntent().getStringExtra("doNormalJump");
                        if (!TextUtils.isEmpty(normalJumpParam)) {
                            normalJump = Boolean.valueOf(normalJumpParam);
                        }
                        if (normalJump) {

                            // A user that logged in without a phone number is sent to bind one
                            // first, and this screen closes with RESULT_OK.
                            if (TextUtils.isEmpty(loginUser.getMobileNo())) {
                                Intent intent = BindInputPhoneActivity.createIntent(context, 1);
                                activity.startActivity(intent);
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                                return;
                            }


                            Intent intent;
                            // A fast login ends on the user account screen with a password-changed
                            // toast; a normal one opens MainActivity on the account fragment and
                            // marks it as coming from login. Either way the lock-password screens
                            // are finished afterwards.
                            if (fastLogin) {
                                activity.showToast("修改密码成功");
                                intent = new Intent(context, UserAccountActivity.class);
                            } else {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("fragment", AccountFragment.class.getName());
                                intent.putExtra(LoginsActivity.class.getName(), true);
                            }
                            activity.startActivity(intent);
                            BaseActivity.finishActivities(LockPwdActivity.class, true);
                        } else {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.logger.d("login updateuser failed ", throwable);
                        activity.dismissDialog();
                    }
                });
    }

    /**
     * Binds mobileNo to openId with the SMS code and the optional password and invite code, using
     * the third-party endpoint when third is true and the normal one otherwise. On success the
     * current user's phone number is saved locally, recorded in the last-login preferences, and
     * then the app navigates.
     */
    public static void bindPhone(final BaseActivity activity, String openId, final String mobileNo, String code, @Nullable String password
    , @Nullable String inviteCode, boolean third) {
        Single<? extends ApiResponse> observable;
        if (third) {
            observable = JZApp.getJzNetApi().bindThirdPhone(openId, mobileNo, code, password, SIGN_TYPE_MD5, inviteCode);
        } else {
            observable = JZApp.getJzNetApi().bindPhone(openId, mobileNo, code, password, SIGN_TYPE_MD5, inviteCode);
        }
        observable.flatMap(new Function<ApiResponse, Single<Long>>() {
            @Override
            public Single<Long> apply(ApiResponse response) {
                // Throwing inside flatMap skips the local save and sends the server's description
                // to onError as the exception message.
                if (!response.isSuccess()) {
                    throw new RuntimeException(response.getDesc());
                }

                User user = JZApp.getCurrentUser();
                user.setMobileNo(mobileNo);
                return DataManager.getInstance().getUserService().saveUser(activity, user);//更新当前用户
            }
        }).compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<Long>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        activity.addDisposable(d);
                        activity.showDialog();
                    }

                    @Override
                    public void onSuccess(Long aLong) {//绑定成功
                        UserPrefs.putString(activity, "SP_LAST_LOGIN_TYPE", "mobile");
                        UserPrefs.putString(activity, "SP_LAST_LOGIN_NAME", mobileNo);
                        UserPrefs.putString(activity, "SP_LAST_LOGIN_NUMBER", mobileNo);
                        //发送绑定手机号码消息
                        UserState userState = new UserState(JZApp.getCurrentUser(), true);
                        JZApp.getEBus().post(userState);
                        // SP_BIND_JUMP1 picks the screen after binding and defaults to 2. Every
                        // case except 2 writes 2 back, so any other target applies to one binding
                        // only. Case 2 opens the user account screen without finishing this one,
                        // and an unlisted value such as 1 or 7 goes to the main screen's account
                        // fragment.
                        int bindJumpType = UserPrefs.getInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                        //根据SP_BIND_JUMP1决定绑定之后的跳转
                        String normalJumpStr = activity.getIntent().getStringExtra("doNormalJump");
                        boolean normalJump = true;
                        if (!TextUtils.isEmpty(normalJumpStr)) {
                            normalJump = Boolean.valueOf(normalJumpStr);
                        }
                        if (normalJump) {//普通登陆跳转,绑定手机号码成功
                            activity.showToast("手机号绑定成功");
                            switch (bindJumpType) {
                                case 2://跳到个人账户页
                                    activity.startActivity(new Intent(activity, UserAccountActivity.class));
                                    break;
                                case 3://身份信息页面
                                    UserPrefs.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    activity.startActivity(new Intent(activity, IdentityActivity.class));
                                    activity.finish();
                                    break;
                                case 4: {//回到主页的我的页面
                                    UserPrefs.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    Intent mHomeIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
                                    mHomeIntent.putExtra("fragment", MineFragment.class.getName());
                                    mHomeIntent.putExtra(LoginsActivity.class.getName(), true);
                                    activity.startActivity(mHomeIntent);
                                    activity.finish();
                                    BaseActivity.finishActivities(LockPwdActivity.class, true);
                                    break;
                                }
                                case 5://邀请好友
                                    UserPrefs.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    activity.startActivity(new Intent(activity, InviteUserActivity.class));
                                    break;
                                case 6://回到网页
                                    UserPrefs.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    activity.finish();
                                    BaseActivity.finishAbove(BaseActivity.findActivity(WebActivity.class));
                                    break;
                                default: {//回到主页的记账页面
                                    UserPrefs.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    Intent accountIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
                                    accountIntent.putExtra("fragment", AccountFragment.class.getName());
                                    accountIntent.putExtra(LoginsActivity.class.getName(), true);
                                    activity.startActivity(accountIntent);
                                    activity.finish();
                                    BaseActivity.finishActivities(LockPwdActivity.class, true);
                                    break;
                                }
                            }
                        } else {
                            // When the caller asked for no normal jump, a confirmation dialog is
                            // shown and the screen closes with RESULT_OK only once that dialog is
                            // dismissed.
                            AlertDialog dialog = new AlertDialog(activity).setMessage("绑定成功！");
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            });
                            dialog.setPositiveButton("确定", null).show();
                        }
                        activity.dismissDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The message is either the server description thrown in flatMap or the
                        // failure's own message.
                        activity.showToast(e.getMessage());
                        activity.dismissDialog();
                    }
                });
    }

    /**
     * Loads the about-us data for a fixed package name and the stored access token, then passes
     * the result to saveQqGroupKey. Without a network connection it only shows a toast and sends
     * nothing.
     */
    public static void fetchAboutUsData(final BaseActivity activity) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            activity.showToastRes(R.string.network_not_connected);
            return;
        }
        activity.showDialog();
        activity.addDisposable(JZApp.getJzNetApi()
                .getAboutUs("com.lormevio.accounting.savemoney", UserPrefs.getString(activity, "accessToken"))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> response) throws Exception {
                        if (response.isSuccess()) {
                            AboutUsData data = response.getResult();
                            saveQqGroupKey(activity, data);
                        } else {
                            activity.showToast(response.getDesc());
                        }
                        activity.dismissDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.dismissDialog();
                        activity.logger.d("getDataAboutUs failed->", throwable);
                    }
                }));
    }

    /**
     * A non-empty key from the server replaces the stored one, and an empty key falls back to the
     * stored value; AppUtils.joinQqGroup is then called with that key. A null data object does
     * nothing.
     */
    private static void saveQqGroupKey(Activity activity, AboutUsData data) {
        if (data != null) {
            String qqGroupKey = data.getQqGroupKey();
            if (!TextUtils.isEmpty(qqGroupKey)) {
                UserPrefs.putString(activity, "SP_JOIN_QQ_GROUP_KEY", qqGroupKey);
            } else {
                qqGroupKey = UserPrefs.getString(activity, "SP_JOIN_QQ_GROUP_KEY");
            }
            AppUtils.joinQqGroup(activity, qqGroupKey);
        }
    }
}
