/*
 * Checks that the suggestion text is not blank and then sends it with the optional contact, the
 * device model, the app version name and the system release. The submit button stays disabled
 * while the request runs. Success closes the screen; a rejection or a network error re-enables the
 * button and shows a toast.
 */
package com.lormevio.accounting.jz;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;

import io.reactivex.functions.Consumer;

/**
 * The user's suggestion or complaint, with an optional contact, sent to the product proposals
 * of the server together with the phone model and the app and system versions.
 */
public class SuggestActivity extends BaseActivity {

    private EditText contentInput;
    private EditText contactInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.suggest_title));
        contentInput = (EditText) findViewById(R.id.suggest_content);
        contactInput = (EditText) findViewById(R.id.suggest_contact);
        findViewById(R.id.suggest_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Trims the text first, so input made only of spaces counts as empty and is never sent.
        String content = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast(getString(R.string.suggest_empty));
            return;
        }
        // Disabling the button stops a second tap from sending the same suggestion twice. Both
        // callbacks turn it back on.
        findViewById(R.id.suggest_submit).setEnabled(false);
        // Sends the contact trimmed, and an empty contact goes out as an empty string.
        addDisposable(JZApp.getJzNetApi().submitProductProposal(JZApp.getCurrentUserId(), "1",
                contactInput.getText().toString().trim(), content, 1, Build.MODEL,
                BuildConfig.VERSION_NAME, Build.VERSION.RELEASE, "0")
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) {
                        // Re-enabled before the result is checked, so the button works again after
                        // a server rejection.
                        findViewById(R.id.suggest_submit).setEnabled(true);
                        if (response.isSuccess()) {
                            showToast(getString(R.string.suggest_sent));
                            finish();
                        } else {
                            // On rejection, the toast shows the server's own description.
                            showToast(response.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        findViewById(R.id.suggest_submit).setEnabled(true);
                        showToast(getString(R.string.network_not_connected));
                    }
                }));
    }
}
