/*
 * Screen shown when an account already exists, offering to bind it or to move on. The launching
 * code passes the existing user, an optional third-party login result and a bind type through
 * newIntent, and onCreate reads them back, finishing at once if the user is missing. The bind
 * button is hidden for TYPE_NO_BIND; otherwise it opens a confirmation dialog. After confirmation,
 * bindAccount either opens the code-and-password binding screen or sends a WeChat or QQ merge
 * request. The next button fetches about-us data and joins a QQ group with its key, falling back
 * to a saved key.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleObserver;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.BindResult;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.UserPrefs;
import com.belnorex.yysharelib.ThirdLogin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserExistHintActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Allowed values for bindType. Source retention means the annotation only guides lint checks
     * and is gone at runtime.
     */
    @IntDef({TYPE_PASSWORD, TYPE_WECHAT, TYPE_QQ, TYPE_NO_BIND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BindTypeDef {
    }

    public static final int TYPE_PASSWORD = 0;
    public static final int TYPE_WECHAT = 1;
    public static final int TYPE_QQ = 2;
    public static final int TYPE_NO_BIND = 3;

    /**
     * Extra keys shared by newIntent and onCreate; changing one side without the other loses the
     * value.
     */
    private static final String EXTRA_SIMPLE_USER = "PARAM_SIMPLE_USER";
    private static final String EXTRA_THIRD_RES = "PARAM_THIRD_RES";
    private static final String EXTRA_BIND_TYPE = "PARAM_BIND_TYPE";

    private SimpleUserData.SimpleUser simpleUser;

    private @BindTypeDef
    int bindType;

    /**
     * May be null, as newIntent allows. bindAccount then sends null third-party ids and keeps the
     * nickname from simpleUser.
     */
    private ThirdLogin.AuthResult thirdResult;

    /**
     * onCreate reads the user with getParcelableExtra and the result with getSerializableExtra, so
     * those types must stay Parcelable and Serializable respectively.
     */
    public static Intent newIntent(Context context, SimpleUserData.SimpleUser simpleUser, @Nullable ThirdLogin.AuthResult res, @BindTypeDef int bindType) {
        Intent intent = new Intent(context, UserExistHintActivity.class);
        intent.putExtra(EXTRA_SIMPLE_USER, simpleUser);
        intent.putExtra(EXTRA_BIND_TYPE, bindType);
        intent.putExtra(EXTRA_THIRD_RES, res);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_exist_hint);
        simpleUser = (SimpleUserData.SimpleUser) getIntent().getParcelableExtra(EXTRA_SIMPLE_USER);
        // Without a user there is nothing to bind or name, so a toast is shown and the activity
        // finishes before any view is wired up.
        if (simpleUser == null) {
            showToast("获取信息失败!");
            finish();
        } else {
            TextView tvHint = (TextView) findViewById(R.id.tv_tip);
            String tip = "您可选择继续绑定\n%s\n请确保登录有用数据的账号，\n去绑定没用数据的账号， \n若对此操作有疑问，加群来找鱼仔吧。";
            int tipColor = Color.parseColor("#FF9E1A");
            tvHint.setText(AppUtils.highlightText(this, tip, "注意：", tipColor));
            thirdResult = (ThirdLogin.AuthResult) getIntent().getSerializableExtra(EXTRA_THIRD_RES);
            // A missing bind type falls back to TYPE_PASSWORD.
            bindType = getIntent().getIntExtra(EXTRA_BIND_TYPE, TYPE_PASSWORD);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            View btnNext = findViewById(R.id.btn_next);
            btnNext.setBackgroundDrawable(AppUtils.strokeDrawable(this, R.color.skin_color_text_third, 4, 1F));
            btnNext.setOnClickListener(this);
            View btnBind = findViewById(R.id.btn_bind);
            // Hiding the button keeps TYPE_NO_BIND from reaching bindAccount. There, any type
            // other than TYPE_PASSWORD and TYPE_WECHAT takes the QQ branch.
            if (bindType == TYPE_NO_BIND) {
                btnBind.setVisibility(View.GONE);
            }
            btnBind.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bind:
                showBindConfirmDialog();
                break;
            case R.id.btn_next:
                // Progress shown here is dismissed in both the success and error callbacks of
                // fetchAboutUs.
                showProgress();
                fetchAboutUs();
                break;
        }
    }

    private void showBindConfirmDialog() {
        ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(this);
        confirmDialog2.withTitle("确认绑定此账号").withMessage("请确认已阅读绑定注意事项, 如已阅读并确定继续绑定,请点击确定").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // bindAccount only starts its work before the dialog closes; the merge request
                // itself continues asynchronously.
                bindAccount();
                dialog.dismiss();
            }
        }).setNegativeButton("取消", null).show();
    }

    private void bindAccount() {
        String userName = simpleUser.getNickName();
        // Password binding is handed to BindCodeAndPwdActivity with the existing account; no
        // request is sent from this screen.
        if (bindType == TYPE_PASSWORD) {//密码合并账号
            startActivity(BindCodeAndPwdActivity.createIntent(this, simpleUser.getAccount(), BindCodeAndPwdActivity.BIND_TYPE_BIND, true));
        } else {
            String platform;
            String openId = null;
            String unionId = null;
            String nickName = userName;
            String iconUrl = null;
            if (bindType == TYPE_WECHAT) {//微信
                platform = "wechat";
            } else {//qq
                platform = "qq";
            }
            // Third-party fields replace the defaults only when a login result was passed in.
            if (null != thirdResult) {
                openId = thirdResult.openId;
                unionId = thirdResult.unionId;
                nickName = thirdResult.nickName;
                iconUrl = thirdResult.iconUrl;
            }
            // Sends the current user id with the third-party ids, platform, nickname and icon. The
            // subscription is registered with addDisposable in onSubscribe.
            JZApp.getJzNetApi().bindMergeAccount(JZApp.getCurrentUserId(), null, openId, unionId, platform, nickName, iconUrl, "1", null, null)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new SingleObserver<ApiResponse<BindResult>>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable d) {
                            UserExistHintActivity.this.addDisposable(d);
                            // Progress starts in onSubscribe and is dismissed in both onSuccess
                            // and onError.
                            showProgress();
                        }

                        @Override
                        public void onSuccess(ApiResponse<BindResult> t) {
                            dismissProgress();
                            // A response that arrives but reports failure shows the server message
                            // and logs its code. Transport failures go to onError instead.
                            if (t.isSuccess()) {
                                showToast("绑定成功");
                                startActivity(new Intent(asContext(), UserAccountActivity.class));
                            } else {
                                showToast(t.getMessage());
                                logger.d("bindMergeAccount err code = " + t.getCode());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            showToast("绑定出错了!,请重试");
                            logger.d("bindMergeAccount failed ", e);
                        }
                    });
        }
    }


    private void fetchAboutUs() {
        addDisposable(JZApp.getJzNetApi().getDataAboutUs("com.lormevio.accounting.savemoney", UserPrefs.getString(this, "accessToken"))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> response) throws Exception {
                        dismissProgress();
                        if (response.isSuccess()) {
                            AboutUsData aboutUsData = response.getResult();
                            // An unsuccessful response only dismisses progress and shows nothing
                            // else.
                            handleQqGroupKey(aboutUsData);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgress();
                        logger.d("getDataAboutUs failed->", throwable);
                    }
                }));
    }

    //处理QQ群相关的事宜
    private void handleQqGroupKey(AboutUsData aboutUsData) {
        // A null result skips joining altogether.
        if (aboutUsData != null) {
            String key = aboutUsData.getJoinQqGroupKey();
            // An empty server key falls back to the last one saved under SP_JOIN_QQ_GROUP_KEY. A
            // non-empty key overwrites the saved one, so the fallback is always the most recent
            // key the server sent.
            if (TextUtils.isEmpty(key)) {
                key = UserPrefs.getString(asContext(), "SP_JOIN_QQ_GROUP_KEY");
            } else {
                UserPrefs.putString(asContext(), "SP_JOIN_QQ_GROUP_KEY", key);
            }
            AppUtils.joinQqGroup(asContext(), key);
        }
    }
}
