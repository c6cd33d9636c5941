/*
 * Shows how the account can sign in and lets the user change it. The phone row starts phone
 * binding when no number is stored, and otherwise opens a BindDialog. The WeChat and QQ rows open
 * a BindDialog that can unbind that login, but only when the last bind query reported it as bound.
 * Every resume re-reads the phone and re-queries the bind state, so changes made elsewhere show on
 * return.
 */
package com.lormevio.accounting.jz.setup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.BindDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.UserBindInfo;

/**
 * The account and its sign-ins: the bound phone (bind one, or change it) and the WeChat and QQ
 * logins (unbind them).
 */
public class UserAccountActivity extends BaseActivity {
    /**
     * Result of the last successful bind query. It is null until the first query answers, and
     * while it is null the third-party rows do nothing.
     */
    private UserBindInfo bindInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("账户与安全");
        findViewById(R.id.ll_account_phone).setOnClickListener(v -> onPhoneClicked());
        // The bound flag is read at click time, so a row tapped before the query answers counts as
        // not bound and opens nothing.
        findViewById(R.id.ll_account_wechat).setOnClickListener(v -> onThirdPartyClicked(1, bindInfo != null && bindInfo.isWeixinBound()));
        findViewById(R.id.ll_account_qq).setOnClickListener(v -> onThirdPartyClicked(2, bindInfo != null && bindInfo.isQqBound()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume rather than onCreate so that a phone bound in BindInputPhoneActivity
        // shows up on return.
        showPhone();
        loadBindState();
    }

    private void showPhone() {
        // A null or empty number shows the not-bound label.
        String phone = JZApp.getCurrentUser().getMobileNo();
        ((TextView) findViewById(R.id.tv_account_phone)).setText(TextUtils.isEmpty(phone) ? "未绑定" : phone);
    }

    private void loadBindState() {
        addDisposable(JZApp.getJzNetApi()
                .queryUserBind(JZApp.getCurrentUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    // A failed response or a null result keeps the previous bindInfo and labels
                    // and shows the server's description.
                    if (response.isSuccess() && response.getResult() != null) {
                        bindInfo = response.getResult();
                        ((TextView) findViewById(R.id.tv_account_wechat)).setText(bindInfo.isWeixinBound() ? "已绑定" : "未绑定");
                        ((TextView) findViewById(R.id.tv_account_qq)).setText(bindInfo.isQqBound() ? "已绑定" : "未绑定");
                    } else {
                        showToast(response.getDesc());
                    }
                }, throwable -> logger.d("queryUserBind failed", throwable)));
    }

    private void onPhoneClicked() {
        User user = JZApp.getCurrentUser();
        if (TextUtils.isEmpty(user.getMobileNo())) {
            // With no number stored, the binding flow starts, launched with argument 2.
            startActivity(BindInputPhoneActivity.createIntent(this, 2));
        } else {
            // A phone is already bound: the dialog is shown with type 0 and no callback.
            BindDialog dialog = new BindDialog(this, null);
            dialog.setType(0);
            dialog.show();
        }
    }

    private void onThirdPartyClicked(int type, boolean bound) {
        if (!bound) {
            return;
        }
        // The dialog calls unbind with the login name it hands back.
        BindDialog dialog = new BindDialog(this, this::unbind);
        dialog.setType(type);
        dialog.show();
    }

    private void unbind(String partyName) {
        // The progress dialog is dismissed on both success and error.
        showProgressDialog();
        addDisposable(JZApp.getJzNetApi()
                .unbindOauthAccount(JZApp.getCurrentUserId(), partyName)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    dismissProgressDialog();
                    showToast(response.isSuccess() ? "解绑成功" : response.getDesc());
                    // The bind state is reloaded even after a refused unbind, so the labels follow
                    // the server.
                    loadBindState();
                }, throwable -> {
                    dismissProgressDialog();
                    logger.d("unbindOauthAccount failed", throwable);
                    showToast("网络异常, 请稍后重试!");
                }));
    }
}
