/*
 * Takes the current user's selected share book, asks the server for that book's secret key and
 * shows the key in a text view. A copy button puts whatever text is shown on the clipboard. The
 * request runs off the main thread, and its subscription is handed to the base activity's
 * addDisposable. Copying does nothing until a key has arrived.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

/** Adds members to the current share book: shows the book's secret key for friends to join with. */
public class AddShareBooksMbActivity extends BaseActivity {
    /**
     * Holds the loaded key; copyKey reads it back from here, so an empty view means there is
     * nothing to copy.
     */
    private TextView keyText;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, AddShareBooksMbActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_share_books_mb);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("添加成员");
        keyText = findViewById(R.id.tv_secret_key);
        findViewById(R.id.btn_copy_key).setOnClickListener(v -> copyKey());
        loadKey();
    }

    private void loadKey() {
        ShareBooks book = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        // Without a selected share book there is no key to ask for, so the screen closes before
        // any request is made.
        if (book == null) {
            finish();
            return;
        }
        showProgressDialog();
        addDisposable(JZApp.getJzNetApi()
                .querySecretKey(JZApp.getCurrentUserId(), book.getBooksId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    dismissProgressDialog();
                    // A successful response with no result body is handled like a failure and
                    // shows the server's description.
                    if (response.isSuccess() && response.getResult() != null) {
                        keyText.setText(response.getResult().getSecretKey());
                    } else {
                        showToast(response.getDesc());
                    }
                }, throwable -> {
                    dismissProgressDialog();
                    logger.d("querySecretKey failed", throwable);
                    showToast("网络异常, 请稍后重试!");
                }));
    }

    private void copyKey() {
        CharSequence key = keyText.getText();
        // The view stays empty until the request succeeds, so a tap before then, or after a failed
        // load, does nothing.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("secretKey", key));
        showToast("暗号已复制");
    }
}
