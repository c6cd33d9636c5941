/*
 * Lists the current user's parent categories for one account book and one of two tabs, and lets
 * the user switch book or tab, add a parent category or manage collected ones. The fields
 * accountBook and categoryType decide what loadCategories queries. Tab clicks, a pick from the
 * book popup and the fallback in loadBooks change these fields and then reload the list. Status
 * and DataChangedEvent2 events from the app bus also trigger a reload. On back, a user whose
 * category flag is still 0 is asked whether to turn parent categories on.
 */
package com.lormevio.accounting.jz.chargeCategory;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookTitleAdapter;
import com.lormevio.accounting.adapter.CategoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.CategoryItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.Status;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.List;

public class ParentCategoryListActivity extends BaseActivity implements View.OnClickListener {
    private CategoryAdapter categoryAdapter;
    private View rootView;
    /**
     * Book whose categories are shown. It starts as the current user's book and is replaced by a
     * pick from the popup, or by the first loaded book when the current one is not among them.
     */
    private AccountBook accountBook;
    /**
     * 0 selects the "in" tab and 1 the "out" tab. It starts at 1, so the out tab is styled and
     * queried first.
     */
    private int categoryType = 1;
    /**
     * Created on the first tap of the book selector by initBookPopup and reused after that.
     */
    private PopupWindow bookPopup;
    private AccountBookTitleAdapter bookAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_category_list);
        // Must run first: it reads the current book and creates the adapters that loadCategories
        // and loadBooks use.
        initViews();
        loadCategories();
        loadBooks();
        subscribeEvents();
    }

    private void subscribeEvents() {
        // Both handled event types re-query with whatever book and type are current at that
        // moment. Every other event on the bus is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof Status) {
                    loadCategories();
                }
                else if (event instanceof DataChangedEvent2) {
                    loadCategories();
                }
            }
        }));
    }

    private void loadCategories() {
        // The book id and type are read when the query starts. On error the failure is only
        // logged, so the adapter keeps its previous list.
        addDisposable(DataManager.getInstance().getParentCategoryService()
        .queryUserParentCategories(this, JZApp.getCurrentUserId(), accountBook.getBooksId(), categoryType)
        .compose(JZApp.<List<CategoryItem>>workerSThreadChange())
        .subscribe(new Consumer<List<CategoryItem>>() {
            @Override
            public void accept(List<CategoryItem> categoryItems) throws Exception {
                // The adapter also receives the book id, the type and the book's parent type along
                // with the items.
                categoryAdapter.setCategories(categoryItems, accountBook.getBooksId(), categoryType, accountBook.getParentType());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("getPCategoryWithUndefine failed ", throwable);
            }
        }));
    }

    private void initViews() {
        // loadCategories dereferences this book, so it must be set before the first load.
        accountBook = JZApp.getCurrentUser().getBooksType();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(null);
        rootView = findViewById(R.id.rootview);
        findViewById(R.id.btn_add_parent).setOnClickListener(this);
        findViewById(R.id.btn_collect_classify).setOnClickListener(this);

        findViewById(R.id.category_out).setOnClickListener(this);
        findViewById(R.id.category_in).setOnClickListener(this);
        findViewById(R.id.layout_books_select).setOnClickListener(this);
        RecyclerView rvCategory = (RecyclerView) findViewById(R.id.rv_category);
        rvCategory.setLayoutManager(new LinearLayoutManager(this));
        categoryAdapter = new CategoryAdapter(this);
        rvCategory.setAdapter(categoryAdapter);
        bookAdapter = new AccountBookTitleAdapter(this);
        bookAdapter.setOnBookSelectListener(new AccountBookTitleAdapter.OnAccountBookSelectListener() {
            @Override
            public void onSelected(AccountBook book) {
                // A pick replaces the book, updates the title label, closes the popup if it exists
                // and reloads for the new book.
                accountBook = book;
                TextView tvSelected = (TextView) ViewFinder.find(rootView, R.id.books_type);
                tvSelected.setText(book.getName());
                if (bookPopup != null) {
                    bookPopup.dismiss();
                }
                loadCategories();
            }
        });
        // Styles the tabs for the initial type 1 and, through refreshTabs, starts the first
        // category load.
        refreshTabs();
    }

    private void refreshTabs() {
        TextView categoryIn = (TextView) ViewFinder.find(rootView, R.id.category_in);
        TextView categoryOut = (TextView) ViewFinder.find(rootView, R.id.category_out);
        int selectedColor = AppUtils.getColorRes(this, R.color.skin_color_text_third);
        int normalColor = AppUtils.getColorRes(this, R.color.skin_color_text_second);
        Drawable outNormalDrawable = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_left_nor);
        Drawable outSelDrawable = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_left_sel);
        Drawable inNormalDrawable = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_right_nor);
        Drawable inSelDrawable = AppUtils.getDrawableRes(this, R.drawable.skin_bg_title_tab_right_sel);
        // Type 0 gives the right-hand "in" tab the selected colour and background and the
        // left-hand "out" tab the normal ones. Any other value styles them the other way round.
        if (categoryType == 0) {
            categoryIn.setTextColor(selectedColor);
            categoryOut.setTextColor(normalColor);
            categoryOut.setBackgroundDrawable(outNormalDrawable);
            categoryIn.setBackgroundDrawable(inSelDrawable);
        } else {
            categoryIn.setTextColor(normalColor);
            categoryOut.setTextColor(selectedColor);
            categoryOut.setBackgroundDrawable(outSelDrawable);
            categoryIn.setBackgroundDrawable(inNormalDrawable);
        }
        // Ends each tab change with a reload, so a tab click both restyles and re-queries.
        loadCategories();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_parent:
                // The add screen gets null as its second argument, plus the current book id and
                // tab type.
                startActivity(AddParentCategoryActivity.newIntent(this, null, accountBook.getBooksId(), categoryType));
                break;
            case R.id.btn_collect_classify:
                startActivity(CollectCategoryManageActivity.newIntent(this, accountBook, categoryType));
                break;
            case R.id.category_in:
                categoryType = 0;
                refreshTabs();
                break;
            case R.id.category_out:
                categoryType = 1;
                refreshTabs();
                break;
            case R.id.layout_books_select:
                initBookPopup();
                // Until loadBooks has given the adapter more than one book, a tap builds the popup
                // but shows nothing. While the popup is open, the arrow is rotated 180 degrees,
                // and the dismiss listener turns it back.
                if (!bookPopup.isShowing() && bookAdapter.getItemCount() > 1) {
                   // The -10dp vertical offset pulls the popup up to overlap the selector.
                   bookPopup.showAsDropDown(v,0,AppUtils.dpToPx(asContext(),-10.0F));
                    ViewFinder.find(rootView,R.id.show_book_type).animate().rotation(180).start();
                }
                break;
        }
    }

    private void loadBooks() {
        addDisposable(DataManager.getInstance().getBooksTypeService().getAccountBooks(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<AccountBook>>workerSThreadChange())
                .subscribe(new Consumer<List<AccountBook>>() {
                    @Override
                    public void accept(List<AccountBook> books) {
                        // A null or empty list shows an error toast and closes the screen.
                        if (books != null && books.size() > 0) {
                            TextView tvSelected = (TextView) ViewFinder.find(rootView, R.id.books_type);
                            int idx = 0;
                            // With one book the selector is made unclickable and its arrow hidden.
                            // The adapter is never filled, so the popup cannot open.
                            if (books.size() == 1) {
                                //只有一本账本
                                findViewById(R.id.layout_books_select).setClickable(false);
                                findViewById(R.id.show_book_type).setVisibility(View.GONE);
                                tvSelected.setText(books.get(0).getName());
                            } else {
                                boolean currentFound = false;
                                // Finds the current book by id. For books [A, B, C] with B
                                // current, idx becomes 1 and the label shows B. If several books
                                // match, the last match wins.
                                for (int i = 0; i < books.size(); i++) {
                                    AccountBook book = books.get(i);
                                    if (TextUtils.equals(accountBook.getBooksId(), book.getBooksId())) {
                                        idx = i;
                                        tvSelected.setText(books.get(i).getName());
                                        currentFound = true;
                                    }
                                }
                                // If the current book is absent, it falls back to the first book
                                // and reloads. idx stays 0, so the adapter marks that first book.
                                if (!currentFound) {
                                    accountBook = books.get(0);
                                    loadCategories();
                                }
                                bookAdapter.setBooks(books, idx);
                            }

                        } else {
                            showToast("读取账本失败,请重试");
                            finish();
                        }
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        final User user = JZApp.getCurrentUser();
        // Both dialog buttons finish the screen. Only "open" sets the flag to 1 and saves it. A
        // user whose flag is already set gets the normal back behaviour.
        if (user.getCategoryFlag() == 0) {
            new ConfirmDialog(this).setMessageText("是否开启大类分类？")
                    .setOkButton("开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            user.setCategoryFlag(1);
                            saveUser(user);
                            finish();
                        }
                    })
                    .setCancelButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }


    }

    private void initBookPopup() {
        if (bookPopup == null) {
            View menuView = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select, null);
            RecyclerView rvMenu = (RecyclerView) menuView.findViewById(R.id.rv_account_books_list);
            rvMenu.setLayoutManager(new LinearLayoutManager(this));
            rvMenu.setAdapter(bookAdapter);
            // More than six books caps the popup at 255dp tall so the list scrolls. Fewer books
            // wrap the content. The width is 166dp in both cases, and the last argument makes the
            // popup focusable.
            if (bookAdapter.getItemCount() > 6) {
                bookPopup = new PopupWindow(menuView, AppUtils.dpToPx(asContext(), 166.0F),
                        AppUtils.dpToPx(asContext(), 255.0F), true);
            } else {
                bookPopup = new PopupWindow(menuView, AppUtils.dpToPx(asContext(), 166.0F),
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
            }
            bookPopup.setTouchable(true);
            bookPopup.setOutsideTouchable(true);
            // Gives the popup an empty background, which older platform versions need before an
            // outside touch will dismiss it.
            bookPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));

            bookPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The arrow is turned back 100 ms after dismissal, posted on the UI handler.
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewFinder.find(rootView,R.id.show_book_type).animate().rotation(0).start();
                        }
                    },100);

                }
            });
        }
    }

    private void saveUser(User user) {
        // After a successful save, this version posts UserState and also schedules a delayed sync,
        // whereas the opening screen's saveUser only posts the event.
        DataManager.getInstance().getUserService().saveUser(getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        JZApp.getEBus().post(new UserState(user));
                        JZApp.doDelaySync();
                    }
                });
    }
}
