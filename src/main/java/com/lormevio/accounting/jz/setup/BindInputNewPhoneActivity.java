/*
 * Takes the new phone number in the rebinding flow and checks with the server whether it already
 * belongs to an account before any code is sent. The next button is enabled only while
 * AppUtils.isMobileNumber accepts the text. A tap calls checkNewPhone, whose observer shows
 * progress on subscribe and routes the response: an existing account leads to
 * UserExistHintActivity, and a free number leads to BindCodePwdActivity in new-phone mode.
 */
package com.lormevio.accounting.jz.setup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SimpleUserData;

public class BindInputNewPhoneActivity extends KeyboardAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_new_phone);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        setCardBackground(findViewById(R.id.ll_input));
        final EditText phoneEdit = findViewById(R.id.et_phone);
        final View nextBtn = findViewById(R.id.btn_next_step);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, so the button turns off again as soon as the number
                // stops being valid.
                nextBtn.setEnabled(AppUtils.isMobileNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkNewPhone(phoneEdit.getText().toString());
            }
        });
    }

    /**
     * The click handler passes the raw field text, which isMobileNumber has already accepted,
     * since the button is only enabled in that case.
     */
    public void checkNewPhone(final String phone) {
        SingleObserver<ApiResponse<SimpleUserData>> observer = new SingleObserver<ApiResponse<SimpleUserData>>() {
            @Override
            public void onSuccess(ApiResponse<SimpleUserData> data) {
                handleResponse(data);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // The disposable is registered through addDisposable, and the progress indicator
                // appears before any result arrives.
                addDisposable(disposable);
                showProgress();
            }

            // Code -1002 opens UserExistHintActivity with the user from the result and
            // TYPE_NO_BIND. Code 2 opens BindCodePwdActivity with old set to false, so it requests
            // an SMS code for this number. Any other code shows the server's description.
            public void handleResponse(ApiResponse<SimpleUserData> data) {
                dismissProgress();
                if (data.getCode() == -1002) {
                    startActivity(UserExistHintActivity.newIntent(asContext(), data.getResult().getUser(), null, UserExistHintActivity.TYPE_NO_BIND));
                } else if (data.getCode() == 2) {
                    startActivity(BindCodePwdActivity.createIntent(asContext(), phone, false));
                } else {
                    showToast(data.getDesc());
                }
            }

            @Override
            public void onError(Throwable throwable) {
                dismissProgress();
                logger.d("checkPhone failed! ", throwable);
                showToast("网络异常, 请稍后重试!");
            }
        };

        JZApp.getJzNetApi()
                .queryUserInfoByPhone(phone)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(observer);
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
