/*
 * Takes a secret key, either prefilled from the PARAM_CODE extra or typed by the user, trims it
 * and sends it with the current user's id to the server's join call. On success it shows a toast,
 * requests a delayed sync and closes. A refusal shows the server's description and a network
 * failure shows a generic message; in both cases the screen stays open for another try.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

/** Joins a share book by its secret key (typed in, or brought by a /joinShareBook?code= link). */
public class JoinShareBooksActivity extends BaseActivity {
    /**
     * Extra under which a caller passes a key to prefill; if the extra is missing or empty, the
     * field is left blank.
     */
    public static final String PARAM_CODE = "PARAM_CODE";

    private EditText keyInput;

    public static Intent newIntent(Context context) {
        return new Intent(context, JoinShareBooksActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_share_books);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("暗号加入");
        keyInput = findViewById(R.id.et_secret_key);
        String code = getIntent().getStringExtra(PARAM_CODE);
        if (!TextUtils.isEmpty(code)) {
            keyInput.setText(code);
        }
        findViewById(R.id.btn_join).setOnClickListener(v -> join());
    }

    private void join() {
        String key = keyInput.getText().toString().trim();
        // Input made only of whitespace trims to empty, so it gets a prompt here and never reaches
        // the server.
        if (TextUtils.isEmpty(key)) {
            showToast("请输入账本暗号");
            return;
        }
        // When checkNetwork returns false the method stops here, before the progress dialog is
        // opened.
        if (!checkNetwork()) {
            return;
        }
        showProgressDialog();
        addDisposable(JZApp.getJzNetApi()
                .joinShareBook(JZApp.getCurrentUserId(), key)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    dismissProgressDialog();
                    if (response.isSuccess()) {
                        showToast("加入账本成功");
                        // the book and its records come with the next sync
                        JZApp.doDelaySync();
                        finish();
                    } else {
                        showToast(response.getDesc());
                    }
                }, throwable -> {
                    dismissProgressDialog();
                    logger.d("joinShareBook failed", throwable);
                    showToast("网络异常, 请稍后重试!");
                }));
    }
}
