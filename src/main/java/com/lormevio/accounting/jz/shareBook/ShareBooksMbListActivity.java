/*
 * Shows the members of a share book in a four-column grid. The list is reloaded on every resume,
 * so changes made on other screens appear on return. The book comes from the start extra, or else
 * from the current user's current share book; with neither, the screen closes itself. Members are
 * read off the main thread and handed to the adapter, which onCreate creates before onResume first
 * loads.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ShareBooksMemberAdapter;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;

import io.reactivex.Single;

/** The members of a share book (the current one unless a book is given); the admin adds more here. */
public class ShareBooksMbListActivity extends BaseActivity {
    /**
     * Optional; getStartIntent alone leaves it unset, which selects the current book.
     */
    private static final String PARAM_BOOKS_ID = "PARAM_BOOKS_ID";

    private ShareBooksMemberAdapter adapter;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ShareBooksMbListActivity.class);
    }

    public static void start(Context context, String booksId) {
        Intent intent = getStartIntent(context);
        intent.putExtra(PARAM_BOOKS_ID, booksId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("账本成员");
        RecyclerView list = findViewById(R.id.rv_members);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new ShareBooksMemberAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMembers();
    }

    private void loadMembers() {
        String booksId = getIntent().getStringExtra(PARAM_BOOKS_ID);
        // An empty extra is treated the same as a missing one.
        if (TextUtils.isEmpty(booksId)) {
            // Only the current book is null-checked here; with no current book the id stays null
            // and the screen closes.
            ShareBooks book = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
            booksId = book == null ? null : book.getBooksId();
        }
        if (booksId == null) {
            // Because this runs from onResume, the screen closes before showing any members.
            finish();
            return;
        }
        // A final copy is needed because booksId is reassigned above, and the lambda can only
        // capture an effectively final variable.
        final String id = booksId;
        addDisposable(Single.fromCallable(() -> {
            // Only member rows with istate 0 are shown. A failure is only logged, so the grid
            // keeps what it showed before.
            return DBHelper.getInstance(getApplicationContext()).getShareBooksMemberDao()
                    .queryBuilder().where().eq("cbooksid", id).and().eq("istate", 0).query();
        }).compose(JZApp.<List<ShareBooksMember>>workerSThreadChange())
                .subscribe(members -> adapter.setMembers(members),
                        throwable -> logger.d("load share book members failed", throwable)));
    }
}
