/*
 * Lets the user pick two account books, one per side, and start a merge of them through the sync
 * service, passing the left book first. The candidate list is filled once on start, first with
 * personal book types and then with shared books. Each selection paints the book's card and
 * asynchronously counts its charges, and the left count decides whether a merge may start. The
 * outcome arrives as a bus event that updates the button and progress view; after success the
 * button closes the screen.
 */
package com.lormevio.accounting.jz.setup;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.MergeBookEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.MergeBookProgressView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.view.AccountBookAdapter;

import java.util.ArrayList;
import java.util.List;

public class MigrateBookActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set after a successful merge event; from then on the next button closes the screen instead
     * of starting another merge.
     */
    private boolean migrated;

    /**
     * True when the left book has at least one charge. Only counts for the left side update it,
     * and it stays false until the first count arrives.
     */
    private boolean hasFlows;

    /**
     * Books chosen on each side; bindBookView assigns them and startMerge needs both non-null.
     */
    private AccountBook leftBook;

    private AccountBook rightBook;

    private MergeBookProgressView mergeProgress;

    /**
     * Extra key for an optional preselected book, which initViews places on the left side.
     */
    private static final String paramAccountBook = "PARAM_ACCOUNT_BOOK";

    public static Intent newIntent(Context ctx, AccountBook book) {
        Intent intent = new Intent(ctx, MigrateBookActivity.class);
        intent.putExtra(paramAccountBook, (Parcelable) book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migrate_book);
        initViews();
        loadBooks();
        // Merge results come back on the event bus. The handler closes any progress dialog. A code
        // other than 1 shows the event's message; a success rebinds both books so their charge
        // counts are taken again after the merge.
        addDisposable(JZApp.getEBus().observe(MergeBookEvent.class)
                .subscribe(new Consumer<MergeBookEvent>() {
                    @Override
                    public void accept(MergeBookEvent mergeEvent) throws Exception {
                        dismissProgressDialog();
                        TextView nextBtn = (TextView) findViewById(R.id.btn_next);
                        // result code 1 means the migration succeeded
                        if (mergeEvent.resultCode != 1) {
                            showToast(mergeEvent.message);
                            nextBtn.setText("迁移失败");
                            mergeProgress.setOk();
                            mergeProgress.finishProgress();
                        } else if (mergeEvent.resultCode == 1) {
                            nextBtn.setText("迁移成功");
                            bindBook(leftBook, true);
                            bindBook(rightBook, false);
                            migrated = true;
                            mergeProgress.setOk();
                            mergeProgress.finishProgress();
                        }
                    }
                }));
    }

    /**
     * Every selectable book, personal types first and then shared books, appended by loadBooks.
     * The picker returns silently while this list is still empty.
     */
    private List<AccountBook> books = new ArrayList<>();

    /**
     * Chains two lookups: the personal book types are appended inside the flatMap, then the shared
     * books in the subscriber. A failure is only logged and keeps whatever was already appended.
     */
    private void loadBooks() {
        final String userId = JZApp.getCurrentUser().getUserId();
        addDisposable(DataManager.getInstance().getBooksTypeService()
                .getBooksTypes(this, userId)
                .flatMap(new Function<List<BooksType>, SingleSource<List<ShareBooks>>>() {
                    @Override
                    public SingleSource<List<ShareBooks>> apply(List<BooksType> booksTypes) throws Exception {
                        books.addAll(booksTypes);
                        return DataManager.getInstance().getShareBooksService()
                                .getUserShareBooks(getApplicationContext(), userId);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ShareBooks>>() {
                    @Override
                    public void accept(List<ShareBooks> shareBooks) throws Exception {
                        books.addAll(shareBooks);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load books failed.", throwable);
                    }
                }));
    }

    /**
     * Shows the info panel for one side and labels it personal when the book is a BooksType,
     * shared otherwise. It then counts the book's charges for the current user and writes the
     * count with a unit suffix.
     */
    private void bindBook(AccountBook book, boolean isLeft) {
        findViewById(isLeft ? R.id.book_hint1 : R.id.book_hint2).setVisibility(View.GONE);
        findViewById(isLeft ? R.id.book_info1 : R.id.book_info2).setVisibility(View.VISIBLE);
        ((TextView) findViewById(isLeft ? R.id.tv_book_property : R.id.tv_book_property2))
                .setText(book instanceof BooksType ? "个人账本" : "共享账本");

        addDisposable(DataManager.getInstance().getChargeService()
                .countBookCharges(MigrateBookActivity.this, JZApp.getCurrentUser().getUserId(),
                        book.getBooksId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only the left count drives hasFlows, so startMerge checks the left
                        // book's charges.
                        if (isLeft)
                            hasFlows = integer > 0;
                        ((TextView) findViewById(isLeft ? R.id.flow_count : R.id.flow_count2))
                                .setText(integer + "条");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("count book charge failed ", throwable);
                    }
                }));
    }

    private void initViews() {
        // A preselected book goes through the same two steps as a picked one: bindBookView stores
        // and paints it, then bindBook counts its charges.
        AccountBook accountBook = getIntent().getParcelableExtra(paramAccountBook);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (accountBook != null) {
            bindBookView(accountBook, true);
            bindBook(accountBook, true);
        }
        findViewById(R.id.rl_choose_book).setOnClickListener(this);
        findViewById(R.id.rl_choose_book1).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AccountBook book;
        boolean isLeft;
        // Each card's picker excludes the book on the opposite side. Tapping rl_choose_book1 picks
        // for the left and hides rightBook; rl_choose_book picks for the right and hides leftBook.
        switch (v.getId()) {
            case R.id.btn_next:
                if (migrated)
                    finish();
                else
                    startMerge();
                return;
            case R.id.rl_choose_book1:
                book = rightBook;
                isLeft = true;
                break;
            case R.id.rl_choose_book:
                book = leftBook;
                isLeft = false;
                break;
            default:
                return;
        }
        showBookPicker(book, isLeft);
    }

    /**
     * Requires both sides to be chosen and the left book to have charges. It then shows the
     * progress view, which hides itself when its animation ends, and asks the sync service to
     * merge with the left book id before the right one.
     */
    private void startMerge() {
        if (leftBook == null || rightBook == null)
            showToast("请选择导出和导入账本!");
        else if (hasFlows) {
            mergeProgress = (MergeBookProgressView) findViewById(R.id.merge_progress);
            mergeProgress.startProgress();
            mergeProgress.setOnAnimatorEndListener(new MergeBookProgressView.OnAnimatorEndListener() {
                @Override
                public void onAnimatorEnd() {
                    mergeProgress.setVisibility(View.GONE);
                }
            });
            mergeProgress.setVisibility(View.VISIBLE);
            SyncService.startMergeAccountBook(MigrateBookActivity.this, JZApp.getCurrentUser().getUserId(),
                    leftBook.getBooksId(), rightBook.getBooksId());
        } else {
            showToast("无流水,无需合并");
        }
    }

    /**
     * Builds a dialog listing all books except the excluded one, which List.remove drops by
     * equals. The height is 53 dp plus 53 dp per book, capped at 265 dp from four books on; two
     * books give 159 dp. After conversion to pixels, 4 px are added.
     */
    private void showBookPicker(final AccountBook book, final boolean isLeft) {
        if (books.size() <= 0)
            return;
        final List<AccountBook> list = new ArrayList<>();
        list.addAll(books);
        if (book != null)
            list.remove(book);
        if (list.size() <= 0) {
            showToast("无账本可选!");
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        int width = AppUtils.dip2px(this, 280), height;
        height = AppUtils.dip2px(this, list.size() >= 4 ? 265 : 53 + 53 * list.size()) + 4;

        LinearLayoutCompat.LayoutParams lp = new LinearLayoutCompat.LayoutParams(width, height);
        View root = LayoutInflater.from(this).inflate(R.layout.dialog_choose_book, null, false);
        dialog.setContentView(root, lp);
        RecyclerView rv = (RecyclerView) dialog.findViewById(R.id.rv_books);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        // The adapter receives the side's current book along with the list. A selection closes the
        // dialog and binds the pick to that side.
        rv.setAdapter(new AccountBookAdapter(this, isLeft ? leftBook : rightBook, list,
                new AccountBookAdapter.OnBookSelectedListener() {
                    @Override
                    public void onBookSelected(AccountBook book) {
                        dialog.dismiss();
                        bindBookView(book, isLeft);
                        bindBook(book, isLeft);
                    }
                }));
        dialog.show();
    }

    /**
     * Stores the book on its side, then paints its card with a rounded two-colour gradient parsed
     * from the book's colour string. The name is written vertically, so a three-character name
     * becomes three lines, and an empty name leaves the previous text in place.
     */
    private void bindBookView(AccountBook accountBook, boolean isLeft) {
        if (isLeft) {
            leftBook = accountBook;
        } else {
            rightBook = accountBook;
        }
        int[] cs = AppUtils.parseBookColors(accountBook.getColor());
        GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(this, cs[0], cs[1], false, true);
        int radius = (int) getContext().getResources().getDimension(R.dimen.def_corner_radius);
        drawable.setStrokeWidth(0);
        drawable.setCornerRadius(radius);
        View bg = findViewById(isLeft ? R.id.bg_book1 : R.id.bg_book2);
        bg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        bg.setBackgroundDrawable(drawable);
        TextView tvBookName = (TextView) findViewById(isLeft ? R.id.tv_bkname1 : R.id.tv_bkname2);
        String bookName = accountBook.getName();
        if (!TextUtils.isEmpty(bookName)) {
            // show the name vertically, one character per line
            StringBuffer sb = new StringBuffer();
            for (char c : bookName.toCharArray()) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(c);
            }
            tvBookName.setText(sb);
            tvBookName.setTextColor(getResources().getColor(R.color.white));
        }
    }

}
