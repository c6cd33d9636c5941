/*
 * Shows a member's name and, when an image path is given, a circular avatar, both taken from the
 * start intent's extras. It then decides whether to offer removal. The remove button is visible
 * only when a current share book exists, the current user is its admin, and the member shown is
 * someone else. Removal asks for confirmation and sends the member id, the book id and the removed
 * state to the server. On success it requests a delayed sync and closes the screen.
 */
package com.lormevio.accounting.jz.shareBook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.ImageTransforms;
import com.squareup.picasso.Picasso;

/**
 * A member of the current share book: its avatar and name; the book's admin can take another
 * member out of the book.
 */
public class ShareBooksMbDetailActivity extends BaseActivity {
    private static final String PARAM_MEMBER_ID = "PARAM_MEMBER_ID";
    private static final String PARAM_IMG_PATH = "PARAM_IMG_PATH";
    private static final String PARAM_NAME = "PARAM_NAME";
    /** The member state the server keeps for a member taken out of the book. */
    private static final String STATE_REMOVED = "1";

    /**
     * Packs the three values that onCreate reads back; the member id also drives the admin check
     * and the removal call.
     */
    public static Intent getStartIntent(Activity activity, String memberId, String imgPath, String name) {
        Intent intent = new Intent(activity, ShareBooksMbDetailActivity.class);
        intent.putExtra(PARAM_MEMBER_ID, memberId);
        intent.putExtra(PARAM_IMG_PATH, imgPath);
        intent.putExtra(PARAM_NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("成员详情");

        final String memberId = getIntent().getStringExtra(PARAM_MEMBER_ID);
        String imgPath = getIntent().getStringExtra(PARAM_IMG_PATH);
        ((TextView) findViewById(R.id.tv_member_name)).setText(getIntent().getStringExtra(PARAM_NAME));
        // With no image path, nothing is loaded and the layout's own image stays in place. While a
        // given path loads, the placeholder is shown.
        if (!TextUtils.isEmpty(imgPath)) {
            Picasso.with(this).load(imgPath).placeholder(R.drawable.ic_touxiang)
                    .transform(new ImageTransforms.CircleTransform())
                    .into((ImageView) findViewById(R.id.iv_member_icon));
        }

        final ShareBooks book = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        String userId = JZApp.getCurrentUserId();
        // For example, admin A viewing member B gets the button. A viewing A, or member B viewing
        // anyone, does not, so admins cannot remove themselves from this screen.
        boolean canRemove = book != null && TextUtils.equals(userId, book.getAdminId())
                && !TextUtils.equals(userId, memberId);
        View remove = findViewById(R.id.btn_remove_member);
        // A hidden button cannot be tapped, so the click handler only runs when canRemove is true.
        // That is what keeps book non-null when the dialog action reads book.getBooksId().
        remove.setVisibility(canRemove ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(v -> showConfirmDialog("确定将该成员移出账本吗？",
                (dialog, which) -> removeMember(memberId, book.getBooksId())));
    }

    private void removeMember(String memberId, String booksId) {
        showProgressDialog();
        addDisposable(JZApp.getJzNetApi()
                .removeShareBookMember(memberId, booksId, STATE_REMOVED)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(response -> {
                    dismissProgressDialog();
                    // The delayed sync is requested only after the server accepts the removal. On
                    // a refusal the screen stays open and shows the server's description.
                    if (response.isSuccess()) {
                        showToast("已移出账本");
                        JZApp.doDelaySync();
                        finish();
                    } else {
                        showToast(response.getDesc());
                    }
                }, throwable -> {
                    dismissProgressDialog();
                    logger.d("removeShareBookMember failed", throwable);
                    showToast("网络异常, 请稍后重试!");
                }));
    }
}
