/*
 * Collects a phone number to bind to the current account and uses a jump type to decide where the
 * user goes afterwards. The type comes from the launch intent and is forced to 6 when the web
 * extra equals the string true. Otherwise it is persisted to, or restored from, UserPrefs under
 * SP_BIND_JUMP1, so a relaunch without the extra reuses the last value. A valid number is looked
 * up with queryUserInfoByPhone, and a free number continues to BindCodeAndPwdActivity for a
 * result. A RESULT_OK reply finishes this screen, and type 1 adds a skip button with its own back
 * handling.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.ui.SimpleTextWatcher;

public class BindInputPhoneActivity extends KeyboardAwareActivity {
    private static final String EXTRA_WEB = "web";
    /**
     * Request code matched in onActivityResult to recognise the reply from BindCodeAndPwdActivity.
     */
    private static final int REQUEST_BIND_PHONE = 0x723;

    /**
     * Only the value 1 changes behaviour here: it shows the skip button and takes the custom path
     * in onBackPressed.
     */
    private int bindJumpType;

    /**
     * Stores bindJump under the same key that onCreate reads and persists.
     */
    public static Intent createIntent(Context context, int bindJump) {
        Intent intent = new Intent(context, BindInputPhoneActivity.class);
        intent.putExtra("SP_BIND_JUMP1", bindJump);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bphone);

        // -1 marks that the intent carried no value.
        bindJumpType = getIntent().getIntExtra("SP_BIND_JUMP1", -1);
        if ("true".equals(getIntent().getStringExtra(EXTRA_WEB))) {
            bindJumpType = 6;
        }

        // Example: launched without the extra after 1 was stored earlier, the type is 1 again. On
        // a first launch with nothing stored, it is 2. Any explicit value, including the 6 from
        // the web path, overwrites the stored one.
        if (bindJumpType == -1) {
            bindJumpType = UserPrefs.getInt(this, "SP_BIND_JUMP1", 2);
        } else {
            UserPrefs.putInt(this, "SP_BIND_JUMP1", bindJumpType);
        }

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        setCardBackground(findViewById(R.id.ll_input));

        // Skip just runs the back handling, so it behaves the same as the system back key.
        View skipButton = findViewById(R.id.btn_skip);
        skipButton.setVisibility(bindJumpType == 1 ? View.VISIBLE : View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        phoneEdit = findViewById(R.id.et_phone);
        final View nextButton = findViewById(R.id.btn_next_step);
        phoneEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nextButton.setEnabled(AppUtils.isMobileNumber(s.toString()));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryUserByPhone(phoneEdit.getText().toString());
            }
        });
    }

    /**
     * Assigned in initViews and read both when next is tapped and when the lookup succeeds.
     */
    private EditText phoneEdit;

    @Override
    public void onBackPressed() {
        // Every type other than 1 uses the default back behaviour.
        if (bindJumpType != 1) {
            super.onBackPressed();
        } else {
            // doNormalJump is a string extra. Missing, empty or "true" in any case means jump, and
            // any other text means no jump.
            String doNormaljump = getIntent().getStringExtra("doNormalJump");
            boolean doJump = TextUtils.isEmpty(doNormaljump) || Boolean.parseBoolean(doNormaljump);

            // Resetting to 2 makes the next launch without an extra use type 2 instead of 1.
            UserPrefs.putInt(this, "SP_BIND_JUMP1", 2);

            if (doJump) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", AccountFragment.class.getName());
                intent.putExtra(LoginsActivity.class.getName(), true);
                startActivity(intent);
            }
            // Finishes LockPwdActivity instances through BaseActivity before this screen closes.
            BaseActivity.finishActivities(LockPwdActivity.class, true);
            finish();
        }
    }

    /**
     * Looks the number up before binding. Progress is shown on subscribe and dismissed on every
     * path.
     */
    private void queryUserByPhone(final String number) {
        JZApp.getJzNetApi()
                .queryUserInfoByPhone(number)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<SimpleUserData>>() {
                    @Override
                    public void onSuccess(ApiResponse<SimpleUserData> data) {
                        handleResponse(data);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                        showProgress();
                    }

                    public void handleResponse(ApiResponse<SimpleUserData> data) {
                        dismissProgress();
                        if (data.getCode() == 2) {
                            // Reads the field again instead of using number, so the text present
                            // when the response arrives is the one passed on.
                            Intent intent = BindCodeAndPwdActivity.createIntent(asContext(), phoneEdit.getText().toString(), BindCodeAndPwdActivity.BIND_TYPE_BIND);

                            String doNormaljump = getIntent().getStringExtra("doNormalJump");
                            intent.putExtra("doNormalJump", doNormaljump);
                            // The request for a result is started even when doJump is false. In
                            // that case this screen finishes at once, so onActivityResult is not
                            // reached.
                            startActivityForResult(intent, REQUEST_BIND_PHONE);
                            boolean doJump = TextUtils.isEmpty(doNormaljump) || Boolean.parseBoolean(doNormaljump);
                            if (!doJump) {
                                finish();
                            }

                        } else if (data.getCode() == -1002) {
                            // -1002 opens UserExistHintActivity with TYPE_PASSWORD, whereas
                            // BindInputNewPhoneActivity passes TYPE_NO_BIND for the same code.
                            startActivity(UserExistHintActivity.newIntent(asContext(), data.getResult().getUser(), null, UserExistHintActivity.TYPE_PASSWORD));
                        } else {
                            // Any other code shows the server's description in a dialog with a
                            // single confirm button and logs the code.
                            ConfirmDialog dialog = new ConfirmDialog(asContext());
                            dialog.setMessage(data.getDesc()).setOkButton("确定", null).show();
                            logger.d("queryUserInfoByPhone err" + data.getCode());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.d("queryUserInfoByPhone failed ", throwable);
                        finish();
                        dismissProgress();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to the bind request closes this screen. Any other result leaves
        // the user here to edit the number.
        if (requestCode == REQUEST_BIND_PHONE && resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }
}
