/*
 * Form that checks a real name and an 18-character ID number locally, then uploads both through
 * the network API. The screen closes on success. A server refusal shows the server's message, and
 * a network error shows a retry toast.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;

import com.lormevio.accounting.R;

/** The user's identity (real name and ID number), sent to the server after a phone is bound. */
public class IdentityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("身份信息");
        // Both fields are read only at submit time.
        findViewById(R.id.btn_id_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        String name = ((EditText) findViewById(R.id.et_id_name)).getText().toString().trim();
        String num = ((EditText) findViewById(R.id.et_id_num)).getText().toString().trim();
        // Empty after trimming means the name is missing, and nothing is sent.
        if (TextUtils.isEmpty(name)) {
            showToast("请输入真实姓名");
            return;
        }
        // Requires 17 digits followed by a digit or X/x, 18 characters in all. Seventeen 1s
        // followed by "x" passes, while 17 digits alone or 19 digits fail.
        if (!num.matches("\\d{17}[\\dXx]")) {
            showToast("请输入正确的身份证号");
            return;
        }
        // The progress dialog is dismissed on both the success and the error path.
        showProgressDialog();
        addDisposable(JZApp.getJzNetApi()
                .uploadIdentity(name, num)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    dismissProgressDialog();
                    if (response.isSuccess()) {
                        showToast("提交成功");
                        finish();
                    } else {
                        // The server refused the data, so its description is shown and the form
                        // stays open for another try.
                        showToast(response.getDesc());
                    }
                }, throwable -> {
                    dismissProgressDialog();
                    logger.d("uploadIdentity failed", throwable);
                    showToast("网络异常, 请稍后重试!");
                }));
    }
}
