/*
 * onCreate turns the intent extras into one working BooksType, the field every later step reads
 * and changes. It is built in one of three ways: from a given BooksType, copied from a share book
 * in mode 1, or made fresh. The colour picker's result writes into that object, and save() checks
 * the name and then sends it down one of three paths. A new share book goes to the server and is
 * then stored locally by keepShareBook. An edited share book is written locally by
 * saveShareBookEdit. Every other book goes through the books type service.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.net.data.AddShareBookResult;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.DateUtils;

import java.util.Date;
import java.util.UUID;

import io.reactivex.Single;

/**
 * Adds a personal book of a chosen kind (mode 0), renames one (mode 1) or copies one with its
 * categories (mode 2); its colours are picked on the colour card list. A new share book is made
 * on the server, which gives its id and join key, and kept here with the user as its member. The
 * saved book is posted as BookActionEvent 6: a new book becomes the current one, a changed one is
 * redrawn.
 */
public class AddBookTypeActivity extends BaseActivity {
    private static final String PARAM_BOOK = "PARAM_BOOK";
    private static final String PARAM_IS_SHARE = "PARAM_IS_SHARE";
    private static final String PARAM_PARENT_TYPE = "PARAM_PARENT_TYPE";
    private static final String PARAM_MODE = "PARAM_MODE";
    private static final int REQUEST_COLOR = 1;

    /**
     * The working copy that every save path edits. For a share book in mode 1 it is a BooksType
     * built from the share book's id, name, colour and icon.
     */
    private BooksType book;
    /** The share book being edited (mode 1 on a share book), else null. */
    private ShareBooks shareBook;
    /**
     * Only decides anything together with mode 0 in save(); otherwise it is just passed on in the
     * posted event.
     */
    private boolean isShare;
    /**
     * Index into the bookParentIcon and booksType arrays. Negative values are clamped to 0 where
     * those arrays are read.
     */
    private int parentType;
    /**
     * Forced to 0 in onCreate when no usable book was given, whatever the caller passed.
     */
    private int mode;
    private EditText nameEdit;

    /**
     * The book is put only when it is not null. The cast selects the Parcelable overload of
     * putExtra, so the book given must be Parcelable at run time.
     */
    public static Intent newIntent(Context context, AccountBook book, boolean isShare, int parentType, int mode) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        if (book != null) {
            intent.putExtra(PARAM_BOOK, (android.os.Parcelable) book);
        }
        intent.putExtra(PARAM_IS_SHARE, isShare);
        intent.putExtra(PARAM_PARENT_TYPE, parentType);
        intent.putExtra(PARAM_MODE, mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        isShare = getIntent().getBooleanExtra(PARAM_IS_SHARE, false);
        parentType = getIntent().getIntExtra(PARAM_PARENT_TYPE, 0);
        mode = getIntent().getIntExtra(PARAM_MODE, 0);
        AccountBook given = getIntent().getParcelableExtra(PARAM_BOOK);
        // Only a BooksType is taken as it is. Any other AccountBook leaves book null here, so a
        // share book outside mode 1 ends up as a fresh book in mode 0.
        book = given instanceof BooksType ? (BooksType) given : null;
        // Copies the share book into a BooksType with the same id, so the same form can show it.
        // Setting shareBook is what later sends save() to saveShareBookEdit.
        if (given instanceof ShareBooks && mode == 1) {
            shareBook = (ShareBooks) given;
            book = new BooksType(shareBook.getBooksId());
            book.setName(shareBook.getName());
            book.setColor(shareBook.getColor());
            book.setIcon(shareBook.getIcon());
        }
        // A fresh book gets a random UUID id, the icon for its kind and the first card colour. For
        // example, a parentType of -1 reads index 0 of both arrays.
        if (book == null) {
            mode = 0;
            book = new BooksType(UUID.randomUUID().toString());
            book.setUserId(JZApp.getCurrentUserId());
            book.setIcon(getResources().getStringArray(R.array.bookParentIcon)[Math.max(0, parentType)]);
            book.setColor(getResources().getStringArray(R.array.books_funds_card_color)[0]);
            book.setOperationType(0);
        }
        // The parent type from the intent replaces the given book's own, in modes 1 and 2 as well.
        book.setParentType(parentType);
        setTitle(mode == 0 ? "添加账本" : mode == 1 ? "编辑账本" : "复制账本");
        // The kind's label is the text before the first '#' in its booksType entry.
        String[] kind = getResources().getStringArray(R.array.booksType)[Math.max(0, parentType)].split("#");
        ((TextView) findViewById(R.id.add_book_parent)).setText(kind[0]);
        nameEdit = (EditText) findViewById(R.id.add_book_name);
        nameEdit.setText(book.getName());
        showColor();
        // The colour list is opened with the name typed so far and the current colour, so it can
        // show both.
        findViewById(R.id.add_book_color).setOnClickListener(v -> startActivityForResult(
                ColorCardListActivity.newIntent(this, nameEdit.getText().toString(), book.getColor()), REQUEST_COLOR));
        findViewById(R.id.add_book_save).setOnClickListener(v -> save());
    }

    /**
     * The colour string is comma separated, and its first and last parts are the gradient ends. A
     * single colour such as "#5a98de" gives a flat fill. Color.parseColor throws on a part it
     * cannot parse.
     */
    private void showColor() {
        String[] colors = book.getColor().split(",");
        findViewById(R.id.add_book_color).setBackgroundDrawable(new GradientBackgroundDrawable(this,
                Color.parseColor(colors[0]), Color.parseColor(colors[colors.length - 1]), false));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data changes the colour, so cancelling keeps the old one. The
        // first two colours are joined with a comma, the form showColor splits, so the array must
        // hold at least two.
        if (requestCode == REQUEST_COLOR && resultCode == RESULT_OK && data != null) {
            String[] colors = data.getStringArrayExtra(ColorCardListActivity.EXTRA_BOOK_COLOR_ARRAY);
            book.setColor(colors[0] + "," + colors[1]);
            showColor();
        }
    }

    /**
     * The trimmed name must not be empty. The order of the checks matters: a share add is handled
     * first, then a share edit, and everything else falls through to the books type service.
     */
    private void save() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入账本名称");
            return;
        }
        book.setName(name);
        // Operation type 1 marks a rename, as against 0 for a new book.
        if (mode == 1) {
            book.setOperationType(1);
        }
        if (isShare && mode == 0) {
            saveShareBook();
            return;
        }
        if (shareBook != null) {
            saveShareBookEdit();
            return;
        }
        addDisposable(DataManager.getInstance().getBooksTypeService().saveBooksType(this, book, mode)
                .compose(JZApp.<Pair<BooksType, Integer>>workerSThreadChange())
                .subscribe(result -> {
                    // The service answers a pair. A second value of 0 means the name is already
                    // taken, and the activity stays open for another try.
                    if (result.second == 0) {
                        showToast("账本名称已存在");
                        return;
                    }
                    // A null first value falls back to the working book, so the event always
                    // carries a book.
                    BooksType saved = result.first != null ? result.first : book;
                    JZApp.getEBus().post(new BookActionEvent(saved, 6, isShare, false));
                    finish();
                }, e -> {
                    showToast("保存账本失败");
                    logger.error("save book failed", e);
                }));
    }

    /**
     * Needs a network, and returns at once without one. The server call gets the name, colour,
     * kind as a string, the current time formatted "yyyy-MM-dd HH:mm:ss" and "0". Only after the
     * server gives an id is the book stored locally. The progress dialog is closed on success and
     * on error alike.
     */
    private void saveShareBook() {
        if (!checkNetwork()) {
            return;
        }
        final String userId = JZApp.getCurrentUserId();
        showProgressDialog();
        addDisposable(JZApp.getJzNetApi().addShareBook(userId, book.getName(), book.getColor(),
                String.valueOf(parentType), DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), "0")
                .flatMap(response -> {
                    AddShareBookResult result = response.getResult();
                    if (!response.isSuccess() || result == null) {
                        // A failed response, or one without a result, goes downstream as the
                        // server's description string. One stream can then carry either outcome,
                        // and the subscriber tells them apart by type.
                        return Single.<Object>just(response.getDesc());
                    }
                    // The server's booksId becomes the local row's id, so both sides refer to the
                    // same book.
                    return keepShareBook(userId, result.getBooksId()).map(saved -> (Object) saved);
                })
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(result -> {
                    dismissProgressDialog();
                    if (result instanceof ShareBooks) {
                        JZApp.getEBus().post(new BookActionEvent((ShareBooks) result, 6, true, false));
                        finish();
                    } else {
                        // String.valueOf turns the server's description into the message shown.
                        showToast(String.valueOf(result));
                    }
                }, e -> {
                    dismissProgressDialog();
                    showToast("网络异常, 请稍后重试!");
                    logger.error("add share book failed", e);
                }));
    }

    /** The share book's new name and colour, written under a new version so that the sync carries them. */
    private void saveShareBookEdit() {
        // The row is looked up by the share book's id. If no row is found, row is null, the
        // assignments below throw, and the error branch shows the failure toast.
        final String booksId = shareBook.getBooksId();
        // The version provider hands the lambda a helper, a new version and the current time. The
        // row is updated under that version, then reloaded through the share books service so the
        // posted event carries the full share book.
        addDisposable(DataManager.getInstance().getVersionProvider().write(this, JZApp.getCurrentUserId(), (helper, version, now) -> {
            JZDao<ShareBooks.Raw, String> dao = helper.getRawDao(ShareBooks.Raw.class);
            ShareBooks.Raw row = dao.queryForId(booksId);
            row.name = book.getName();
            row.color = book.getColor();
            row.updateTime = now;
            row.version = version;
            // Operation type 1 marks the row as changed, the same value a rename sets on a
            // personal book.
            row.operationType = 1;
            return dao.update(row);
        }).flatMap(updated -> DataManager.getInstance().getShareBooksService().getShareBooks(this, booksId))
                .compose(JZApp.workerSThreadChange())
                .subscribe(found -> {
                    JZApp.getEBus().post(new BookActionEvent(found.get(), 6, true, false));
                    finish();
                }, e -> {
                    showToast("保存账本失败");
                    logger.error("edit share book failed", e);
                }));
    }

    /** The book the server made, kept with the user as its admin and first member, with the kind's categories. */
    private Single<ShareBooks> keepShareBook(String userId, String booksId) {
        // All three writes share one version and happen in this order: the book row, then the
        // kind's default categories, then the user as a member. The created member count is
        // ignored, and the book is read back through the share books service.
        return DataManager.getInstance().getVersionProvider().write(this, userId, (helper, version, now) -> {
            ShareBooks.Raw row = new ShareBooks.Raw();
            row.booksId = booksId;
            row.name = book.getName();
            // The creating user is recorded as the admin.
            row.adminId = userId;
            row.color = book.getColor();
            row.icon = book.getIcon();
            row.parentType = parentType;
            row.updateTime = now;
            row.version = version;
            helper.getRawDao(ShareBooks.Raw.class).create(row);
            GenerateDefaultUserData.addBookUserBill(this, userId, booksId, parentType, version);
            ShareBooksMember.Raw member = new ShareBooksMember.Raw();
            member.booksId = booksId;
            member.memberId = userId;
            // The member's name is the current user's nickname at the time the book is made.
            member.name = JZApp.getCurrentUser().getNickName();
            member.version = version;
            return helper.getRawDao(ShareBooksMember.Raw.class).create(member);
        }).flatMap(created -> DataManager.getInstance().getShareBooksService().getShareBooks(this, booksId))
                .map(found -> found.get());
    }
}
