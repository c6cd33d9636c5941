/*
 * Runs the bill search screen: the user types a keyword or taps a chip from the history or bill
 * type name hints, and gets matching charge records grouped by day, with income and expense
 * totals. search() calls searchVip for VIP users, which also sends the selected books, fund
 * accounts and date range, or searchLocal for other users, which searches only the user's current
 * book. Both send the primarySort and secondarySort pair as an ordered list and wrap the result in
 * SearchResult. They then fill resultAdapter, the summary line, the empty state and the saved
 * history. The filter option lists load once in onCreate and are kept in fields shared by the
 * popups and the VIP query. Event bus messages rerun the search or refresh the empty state.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.adapter.SearchHintAdapter;
import com.lormevio.accounting.adapter.SearchHistoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotalData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.ui.MultiSelectPopup;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Handles clicks on the back arrow, the search button, both sort headers and the three filter rows
 * in one onClick switch. Every async call is passed to addDisposable from BaseActivity.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The primary sort sent to the query; it drives the indicators. It holds either the
     * "cbilldate" or the "imoney" key. The boolean is the ascending flag, and false means
     * descending.
     */
    private Pair<String, Boolean> primarySort = Pair.create("cbilldate", false);
    /**
     * Secondary sort, always the column that primarySort does not hold, so the query gets both keys
     * in a fixed priority order.
     */
    private Pair<String, Boolean> secondarySort = Pair.create("imoney", false);
    /**
     * A single popup, created lazily, serves both the book filter and the fund filter. Each show
     * call passes its own items, selected indices and anchor views.
     */
    private MultiSelectPopup filterDialog;
    private SearchHintAdapter hintAdapter;
    private SearchHistoryAdapter historyAdapter;
    private AccountDetailAdapter resultAdapter;
    private View rootView;
    /**
     * The earliest charge date in the current book and fund selection, or the current time if none
     * was found. It is set just before the date picker opens. onActivityResult uses it as the
     * default start when the reply has no start extra.
     */
    private Date firstChargeDate;
    /**
     * The picked date range. Both stay null until a pick returns RESULT_OK, and searchVip passes
     * them as they are, so an unpicked range is sent as null.
     */
    private Date selectedStartDate;
    private Date selectedEndDate;
    /**
     * The full option lists for the filter popups. After loadFilterOptions, each selected list
     * holds every option, so a filter the user never touched means all books or all accounts.
     */
    private List<AccountBook> allBooks = new ArrayList<>();
    private List<FundAccount> allFundAccounts = new ArrayList<>();
    private List<AccountBook> selectedBooks = new ArrayList<>(3);
    private List<FundAccount> selectedFunds = new ArrayList<>(3);
    /**
     * The request code that onActivityResult checks to recognise the date picker's reply.
     */
    private static final int REQUEST_DATE_PICK = 0x10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        // This reads primarySort and resultAdapter, so it must run after initViews, which
        // builds rootView and the adapters.
        updateSortIndicators();
        // Starts loading the books and fund accounts used by the VIP filters.
        loadFilterOptions();
        // true makes the history panel open as soon as the stored histories arrive.
        loadHistory(true);
        // Listens to the app-wide event bus. Any event type not named below is ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof AccountChangedEvent) {
                    // Passing null makes an empty result list show the generic message rather than
                    // the keyword message.
                    updateEmptyState(null);
                } else if (event instanceof DataChangedEvent2) {
                    // search() repeats its empty-keyword check, so if the box is empty when data
                    // changes, only the prompt toast appears and no query runs.
                    search();
                } else if (event instanceof BillChangedEvent) {
                    search();
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        final EditText searchInput = ViewFinder.find(rootView, R.id.search_input);
        searchInput.setBackgroundDrawable(AppUtils.createStrokeDrawable(this, R.color.skin_color_divider, 20, 1.0f));
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the box only clears the hints and leaves the history panel as it is.
                // Any other text reopens history and starts a new hint query for every change.
                // Several queries can be in flight at once, and each one calls setHints when it
                // returns.
                if (s.length() == 0) {
                    hintAdapter.clearHints();
                } else {
                    showHistory();
                    String keyword = s.toString();
                    queryHints(keyword);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled;
                // DONE and SEARCH both start a search. Returning false for any other action lets
                // the system handle it.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });
        // Shows a search key on the keyboard, which the editor action listener above handles.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView hintList = ViewFinder.find(rootView, R.id.search_hint_list);
        hintList.setLayoutManager(newChipLayoutManager());
        hintAdapter = new SearchHintAdapter(this);
        hintList.setAdapter(hintAdapter);
        // Each chip gets this padding on its left and right, and half of it above and below. The
        // halving is integer division: if dip2px returns 45, chips get 45 px at the sides and 22
        // px at the top and bottom.
        final int padding = AppUtils.dip2px(this, 15.0f);
        hintList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.top = padding / 2;
                outRect.right = padding;
                outRect.bottom = padding / 2;
            }
        });
        // setText fires the text watcher first, which calls showHistory and queries hints for the
        // same text. search() then hides the history again, and the cursor is moved to the end
        // before it runs.
        hintAdapter.setOnHintClickListener(new SearchHintAdapter.OnHintClickListener() {
            @Override
            public void onHintClick(String hint) {
                searchInput.setText(hint);
                searchInput.setSelection(searchInput.length());
                search();
            }
        });
        RecyclerView historyList = ViewFinder.find(rootView, R.id.history_list);
        historyList.setLayoutManager(newChipLayoutManager());
        historyAdapter = new SearchHistoryAdapter(this);
        historyList.setAdapter(historyAdapter);
        historyList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.top = padding / 2;
                outRect.right = padding;
                outRect.bottom = padding / 2;
            }
        });
        // Works like the hint click above: fill the box, move the cursor to the end, search.
        // onClear deletes the stored history through clearHistory.
        historyAdapter.setSearchHistoryListener(new SearchHistoryAdapter.SearchHistoryListener() {
            @Override
            public void onHistorySelected(String history) {
                searchInput.setText(history);
                searchInput.setSelection(searchInput.length());
                search();
            }

            @Override
            public void onClear() {
                clearHistory();
            }
        });
        ListView resultList = ViewFinder.find(rootView, R.id.list_search_result);
        resultAdapter = new AccountDetailAdapter(this, true);
        resultList.setAdapter(resultAdapter);
        // The callback here only logs a tracking event when a result record is clicked.
        resultAdapter.setRecordClickCallback(new Runnable() {
            @Override
            public void run() {
                EventTracker.onEvent(JZApp.getAppContext(), "search_click_result", "点搜索下的流水记录");
            }
        });

        // The activity is the listener for all seven views, and onClick tells them apart by view
        // id.
        ViewFinder.find(rootView, R.id.search_btn).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.back_arrow).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.order_by_money).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.order_by_time).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.book_sel_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.fund_sel_layout).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.date_sel_layout).setOnClickListener(this);
    }

    /**
     * Builds a wrapping left-aligned flex row layout for the chip lists.
     * Each RecyclerView needs its own instance.
     */
    private FlexboxLayoutManager newChipLayoutManager() {
        FlexboxLayoutManager manager = new FlexboxLayoutManager(this);
        manager.setFlexDirection(FlexDirection.ROW);
        manager.setFlexWrap(FlexWrap.WRAP);
        manager.setJustifyContent(JustifyContent.FLEX_START);
        return manager;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_arrow:
                finish();
                break;
            // The first tap on money switches to money descending. Each later tap flips the
            // direction. Time becomes the descending secondary key. Example: time descending, tap,
            // money descending, tap, money ascending. The one-time tip is shown before the sort
            // changes.
            case R.id.order_by_money:
                EventTracker.onEvent(getApplicationContext(), "search_order_money", "搜索-金额");
                showSortTip();
                if (!"imoney".equals(primarySort.first)) {
                    primarySort = Pair.create("imoney", false);
                } else {
                    primarySort = Pair.create("imoney", !primarySort.second);
                }
                secondarySort = Pair.create("cbilldate", false);
                search();
                // Runs after search() so the indicators reflect the new primarySort, even though
                // the search result arrives asynchronously.
                updateSortIndicators();
                break;
            // The same toggle for time, without the tip. Money becomes the descending secondary
            // key, so records from the same day are ordered by amount.
            case R.id.order_by_time:
                EventTracker.onEvent(getApplicationContext(), "search_order_time", "搜索-时间");
                if (!"cbilldate".equals(primarySort.first)) {
                    primarySort = Pair.create("cbilldate", false);
                } else {
                    primarySort = Pair.create("cbilldate", !primarySort.second);
                }
                secondarySort = Pair.create("imoney", false);
                search();
                updateSortIndicators();
                break;
            case R.id.search_btn:
                search();
                break;
            // The three filter rows are open only to VIP users. Others get a toast, and no filter
            // state changes.
            case R.id.book_sel_layout:
                EventTracker.onEvent(activity, "reporyform_select_book", "搜索-账本筛选");
                if (JZApp.getCurrentUser().isVipUser()) {
                    showBookFilter();
                } else {
                    showToast("该功能只对VIP用户开放");
                }
                break;
            case R.id.fund_sel_layout:
                EventTracker.onEvent(activity, "reporyform_select_member", "搜索-账户筛选");
                if (JZApp.getCurrentUser().isVipUser()) {
                    showFundFilter();
                } else {
                    showToast("该功能只对VIP用户开放");
                }
                break;
            case R.id.date_sel_layout:
                EventTracker.onEvent(activity, "reporyform_select_time", "搜索-时间筛选");
                if (JZApp.getCurrentUser().isVipUser()) {
                    showDatePicker();
                } else {
                    showToast("该功能只对VIP用户开放");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the books and the fund accounts as two separate async calls. Each success replaces
     * both the full list and the selection, so a load always resets the selection to everything. A
     * failure leaves the lists as they were and shows a toast.
     */
    private void loadFilterOptions() {
        addDisposable(DataManager.getInstance()
                .getBooksTypeService()
                .getAccountBooks(asContext(), JZApp.getCurrentUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<List<AccountBook>>() {
                    @Override
                    public void accept(List<AccountBook> accountBooks) throws Exception {
                        allBooks.clear();
                        selectedBooks.clear();
                        for (AccountBook book : accountBooks) {
                            // Only BooksType entries are kept. Any other AccountBook kind from the
                            // query is left out of both the options and the selection.
                            if (book instanceof BooksType) {
                                allBooks.add(book);
                                selectedBooks.add(book);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getForm2UserBooks failed->", throwable);
                        showToast("读取账本失败");
                    }
                }));

        addDisposable(DataManager.getInstance()
                .getFundAccountService()
                .getHasChargeFundAccount(this, JZApp.getCurrentUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        // Only the accounts returned by getHasChargeFundAccount are offered, and
                        // all of them start selected.
                        allFundAccounts.clear();
                        allFundAccounts.addAll(accounts);
                        selectedFunds.clear();
                        selectedFunds.addAll(accounts);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getHasChargeFundAccount failed->", throwable);
                        showToast("读取账户失败");
                    }
                }));
    }

    /**
     * Builds the popup items from allBooks and checks the indices whose book is in selectedBooks.
     * On confirm, the chosen indices are mapped back to books.
     */
    private void showBookFilter() {
        if (filterDialog == null) {
            filterDialog = new MultiSelectPopup(asContext());
        }
        // The callback reads this copy, not allBooks, so indices map to the order the popup was
        // built in even if allBooks is refilled while the popup is open.
        final List<AccountBook> books = new ArrayList<>(allBooks);
        List<MultiSelectPopup.Item> filterItems = new ArrayList<>(allBooks.size());
        HashSet<Integer> selectedIndex = new HashSet<>();
        int textColor = AppUtils.getSkinColor(this, R.color.skin_color_text_second);
        int size = allBooks.size();
        for (int i = 0; i < size; i++) {
            AccountBook book = allBooks.get(i);
            String item = book instanceof BooksType ? "ic_books_normal" : "ic_books_share";
            filterItems.add(new MultiSelectPopup.Item(item, book.getName(), textColor));
            // contains uses equals. Example: with books A, B, C and selection [A, C], the popup
            // opens with indices 0 and 2 checked.
            if (selectedBooks.contains(book)) {
                selectedIndex.add(i);
            }
        }
        View clickView = ViewFinder.find(rootView, R.id.search_books);
        View toggleView = ViewFinder.find(rootView, R.id.books_toggle);
        filterDialog.show(clickView, toggleView, filterItems, selectedIndex, new MultiSelectPopup.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectedIndex) {
                List<AccountBook> selected = new ArrayList<>();
                for (int i = 0; i < books.size(); i++) {
                    if (selectedIndex.contains(i)) {
                        selected.add(books.get(i));
                    }
                }
                // Replaces the list instead of editing it. The new selection does not start a
                // search; the next search uses it.
                selectedBooks = selected;
                updateBookFilterText();
            }
        });
    }

    private void updateBookFilterText() {
        TextView filterView = ViewFinder.find(rootView, R.id.search_books);
        // One book shows that book's name. No books, or every book, shows the all-books label.
        // Anything else shows a count: 2 of 5 books gives the count text with 2.
        if (selectedBooks.size() == 1) {
            filterView.setText(selectedBooks.get(0).getName());
        } else if (selectedBooks.size() == 0 || selectedBooks.size() == allBooks.size()) {
            filterView.setText("全部账本");
        } else {
            filterView.setText(String.format(Locale.getDefault(), "%d个账本", selectedBooks.size()));
        }
    }

    private void showFundFilter() {
        if (filterDialog == null) {
            filterDialog = new MultiSelectPopup(asContext());
        }
        // A snapshot for the same reason as in showBookFilter: the confirm callback maps indices
        // against the order used to build the popup.
        final List<FundAccount> funds = new ArrayList<>(allFundAccounts);
        List<MultiSelectPopup.Item> filterItems = new ArrayList<>(allFundAccounts.size());
        HashSet<Integer> selectedIndex = new HashSet<>();
        int textColor = AppUtils.getSkinColor(this, R.color.skin_color_text_second);
        int size = allFundAccounts.size();
        for (int i = 0; i < size; i++) {
            FundAccount fundAccount = allFundAccounts.get(i);
            filterItems.add(new MultiSelectPopup.Item(fundAccount.getIcon(), fundAccount.getAccountName(), textColor));
            // Matched with equals, as in the book filter, so only accounts equal to a selected one
            // start checked.
            if (selectedFunds.contains(fundAccount)) {
                selectedIndex.add(i);
            }
        }
        View clickView = ViewFinder.find(rootView, R.id.search_funds);
        View toggleView = ViewFinder.find(rootView, R.id.funds_toggle);
        filterDialog.show(clickView, toggleView, filterItems, selectedIndex, new MultiSelectPopup.OnSelectListener() {
            @Override
            public void onSelected(Set<Integer> selectedIndex) {
                List<FundAccount> selected = new ArrayList<>();
                for (int i = 0; i < funds.size(); i++) {
                    if (selectedIndex.contains(i)) {
                        selected.add(funds.get(i));
                    }
                }
                // As with books, this only stores the choice and updates the label. No search is
                // started.
                selectedFunds = selected;
                updateFundFilterText();
            }
        });
    }

    private void updateFundFilterText() {
        TextView filterView = ViewFinder.find(rootView, R.id.search_funds);
        // The same labelling rule as for books. An empty selection also shows the all-accounts
        // label.
        if (selectedFunds.size() == 1) {
            filterView.setText(selectedFunds.get(0).getAccountName());
        } else if (selectedFunds.size() == 0 || selectedFunds.size() == allFundAccounts.size()) {
            filterView.setText("全部账户");
        } else {
            filterView.setText(String.format(Locale.getDefault(), "%d个账户", selectedFunds.size()));
        }
    }

    /**
     * Queries the earliest charge date within the current book and fund selection, then opens the
     * range picker from that date. The picker opens only after the query succeeds. On failure a
     * toast is shown and the picker does not open.
     */
    private void showDatePicker() {
        addDisposable(DataManager.getInstance()
                .getChargeService()
                .getFirstChargeDateInBooksFunds(asContext(), JZApp.getCurrentUserId(), selectedBooks, selectedFunds)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    @Override
                    public void accept(Optional<Date> optional) throws Exception {
                        // An absent date falls back to now, so a selection with no charges starts
                        // the picker at the current time.
                        firstChargeDate = optional.isPresent() ? optional.get() : new Date();
                        Intent intent = DataExportSegmentPickActivity.getStartIntent(asContext(), firstChargeDate.getTime(), -1L, "选择时间");
                        startActivityForResult(intent, REQUEST_DATE_PICK);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getFirstChargeDateInBooksFunds failed->", throwable);
                        showToast("读取流水日期失败");
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to REQUEST_DATE_PICK updates the range. A missing start extra
        // falls back to firstChargeDate and a missing end extra to the current time. The label
        // formats each end with the MM.dd pattern, without a year, joined by a dash. Picking a
        // range does not start a search.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DATE_PICK) {
            long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            selectedStartDate = new Date(start);
            selectedEndDate = new Date(end);
            ((TextView) ViewFinder.find(rootView, R.id.date_desc))
                    .setText(DateUtils.format(selectedStartDate, "MM.dd").concat("-").concat(DateUtils.format(selectedEndDate, "MM.dd")));
        }
        // Every result is passed on to the superclass, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the visibility first, so calling this while the panel is already visible changes
     * nothing.
     */
    private void showHistory() {
        View container = ViewFinder.find(rootView, R.id.search_history_container);
        if (container.getVisibility() == View.GONE) {
            container.setVisibility(View.VISIBLE);
        }
    }

    private void hideHistory() {
        View container = ViewFinder.find(rootView, R.id.search_history_container);
        if (container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the money-sort explanation only while the stored flag is still true. The flag is set
     * to false before the dialog opens, so the dialog appears once for as long as the preference
     * is kept.
     */
    private void showSortTip() {
        boolean isFirstSort = UserPrefs.getBoolean(this, "SEARCH_FIRST_MONEY_SORT", true);
        if (isFirstSort) {
            UserPrefs.putBoolean(this, "SEARCH_FIRST_MONEY_SORT", false);
            new ConfirmDialog(this).setMessage("以收支类别的具体金额数目排序，不区分正负数").setPositiveButton("知道了", null).show();
        }
    }

    /**
     * Uses the adapter's current count rather than a new query, so it reflects the last results
     * that were loaded. An empty list hides the result container and shows the empty view. The
     * message names the keyword when one is given; null or empty gives the generic text.
     */
    private void updateEmptyState(String keyword) {
        View containerView = ViewFinder.find(rootView, R.id.search_result_container);
        View emptyView = ViewFinder.find(rootView, R.id.empty_list);
        TextView emptyText = ViewFinder.find(rootView, R.id.empty_hint);
        if (resultAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(keyword)) {
                emptyText.setText("什么也没找到，换个关键词看看？");
            } else {
                emptyText.setText(String.format(Locale.getDefault(), "没有找到与“%s”相关的流水哦，\n换个搜索词再试试吧~", keyword));
            }
            containerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            containerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The active header gets the third skin text colour and an up or down arrow, chosen by the
     * ascending flag. The other header gets the second colour and the neutral icon.
     */
    private void updateSortIndicators() {
        Pair<String, Boolean> order = primarySort;
        TextView sortByTimeText = ViewFinder.find(rootView, R.id.order_by_time);
        TextView sortByMoneyText = ViewFinder.find(rootView, R.id.order_by_money);
        final View indicator = ViewFinder.find(rootView, R.id.order_indicator);
        ImageView sortByTimeIndicator = ViewFinder.find(rootView, R.id.order_by_time_arrow);
        ImageView sortByMoneyIndicator = ViewFinder.find(rootView, R.id.order_by_money_arrow);

        final boolean sortTimeEnabled = "cbilldate".equals(order.first);
        final boolean isAscending = order.second;
        Drawable ascendingIcon = AppUtils.getSkinDrawable(this, R.drawable.skin_sort_type_up);
        Drawable descendingIcon = AppUtils.getSkinDrawable(this, R.drawable.skin_sort_type_down);
        Drawable none = AppUtils.getSkinDrawable(this, R.drawable.skin_sort_type_none);
        if (sortTimeEnabled) {
            sortByTimeText.setTextColor(AppUtils.getSkinColor(this, R.color.skin_color_text_third));
            sortByMoneyText.setTextColor(AppUtils.getSkinColor(this, R.color.skin_color_text_second));
            sortByTimeIndicator.setImageDrawable(isAscending ? ascendingIcon : descendingIcon);
            sortByMoneyIndicator.setImageDrawable(none);
        } else {
            sortByTimeText.setTextColor(AppUtils.getSkinColor(this, R.color.skin_color_text_second));
            sortByMoneyText.setTextColor(AppUtils.getSkinColor(this, R.color.skin_color_text_third));
            sortByMoneyIndicator.setImageDrawable(isAscending ? ascendingIcon : descendingIcon);
            sortByTimeIndicator.setImageDrawable(none);
        }
        // Passes true to setShowDetails only for the time sort.
        resultAdapter.setShowDetails(sortTimeEnabled);
        // Posted so getWidth is read after layout, since a view's width is 0 before it is laid
        // out. For the time sort the indicator slides to 0; for money it moves one indicator width
        // to the right, so a 120 px indicator moves to 120.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                indicator.animate().translationX(sortTimeEnabled ? 0 : indicator.getWidth()).start();
            }
        });
    }

    /**
     * Hides history, then chooses the query by the user's VIP status at the moment of the call.
     */
    private void search() {
        hideHistory();
        if (JZApp.getCurrentUser().isVipUser()) {
            searchVip();
        } else {
            searchLocal();
        }
    }


    /**
     * The non-VIP path. It searches only the book set in the user's extra data and ignores the
     * book, fund and date filter fields.
     */
    private void searchLocal() {
        EditText searchInput = ViewFinder.find(rootView, R.id.search_input);
        final String keyword = searchInput.getText().toString().trim();
        // Input that is empty after trimming stops here with a toast, before any query runs or any
        // history is written.
        if (keyword.length() == 0) {
            showToast("请输入搜索关键字");
            return;
        }
        AppUtils.hideSoftInput(this, searchInput);
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // Primary first, secondary second. The service receives the keys in this priority order.
        List<Pair<String, Boolean>> sorts = new ArrayList<>();
        sorts.add(primarySort);
        sorts.add(secondarySort);
        addDisposable(DataManager.getInstance()
                .getChargeService()
                .searchChargesInBook(this, user.getUserId(), booksId, keyword, sorts)
                .map(new Function<List<ChargeItemData>, SearchResult>() {
                    @Override
                    public SearchResult apply(List<ChargeItemData> chargeItemData) throws Exception {
                        return new SearchResult(chargeItemData);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<SearchResult>() {
                    @Override
                    public void accept(SearchResult res) throws Exception {
                        // Zero items clear the adapter instead of calling updateData. The summary,
                        // empty state and history still update, so a keyword with no hits is still
                        // saved.
                        int size = res.items == null ? 0 : res.items.size();
                        if (size == 0) {
                            resultAdapter.clear();
                        } else {
                            resultAdapter.updateData(res.items, res.dayGroups, false);
                        }
                        showResultSummary(res, size);
                        updateEmptyState(keyword);
                        // Every successful search, even one with no hits, writes the keyword to
                        // history. The save then reloads the list without opening the panel.
                        saveHistory(keyword);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("searchChargesInBook failed->", throwable);
                        showToast("搜索失败");
                    }
                }));
    }

    /**
     * The VIP path. It sends the book and fund selections and the date range, and the range stays
     * null until the user has picked one.
     */
    private void searchVip() {
        EditText searchInput = ViewFinder.find(rootView, R.id.search_input);
        final String keyword = searchInput.getText().toString().trim();
        if (keyword.length() == 0) {
            showToast("请输入搜索关键字");
            return;
        }
        AppUtils.hideSoftInput(this, searchInput);
        List<Pair<String, Boolean>> sorts = new ArrayList<>();
        sorts.add(primarySort);
        sorts.add(secondarySort);
        // The sort list, the keyword and the selections are read when the call is made. Filter
        // changes made after this point affect only the next search.
        addDisposable(DataManager.getInstance()
                .getChargeService()
                .searchCharges(this,
                        JZApp.getCurrentUserId(),
                        keyword,
                        selectedBooks,
                        selectedFunds,
                        selectedStartDate,
                        selectedEndDate,
                        sorts)
                .map(new Function<List<ChargeItemData>, SearchResult>() {
                    @Override
                    public SearchResult apply(List<ChargeItemData> chargeItemData) throws Exception {
                        return new SearchResult(chargeItemData);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<SearchResult>() {
                    @Override
                    public void accept(SearchResult res) throws Exception {
                        int size = res.items == null ? 0 : res.items.size();
                        if (size == 0) {
                            resultAdapter.clear();
                        } else {
                            resultAdapter.updateData(res.items, res.dayGroups, false);
                        }
                        showResultSummary(res, size);
                        updateEmptyState(keyword);
                        saveHistory(keyword);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("searchCharges failed->", throwable);
                        showToast("搜索失败");
                    }
                }));
    }

    /**
     * When both totals are non-zero, two lines are shown. Otherwise one line shows income if
     * income is non-zero, else expense. Example: income 0 and expense 35.5 shows the single
     * expense line; income and expense both 0 shows the expense line with 0.
     */
    private void showResultSummary(SearchResult res, int len) {
        TextView countText = ViewFinder.find(rootView, R.id.search_result_count_text);
        TextView totalIn = ViewFinder.find(rootView, R.id.search_result_total_in);
        TextView totalOut = ViewFinder.find(rootView, R.id.search_result_total_out);
        TextView totalOne = ViewFinder.find(rootView, R.id.search_result_total_one);
        countText.setText(String.format(Locale.getDefault(), "搜索到%d条相关流水", len));
        if (res.totalIncome == 0 || res.totalExpense == 0) {
            totalIn.setVisibility(View.GONE);
            totalOut.setVisibility(View.GONE);
            totalOne.setVisibility(View.VISIBLE);
            if (res.totalIncome != 0) {
                totalOne.setText("总收入：+".concat(AppUtils.formatMoney(res.totalIncome)).concat("元"));
            } else {
                totalOne.setText("总支出：-".concat(AppUtils.formatMoney(res.totalExpense)).concat("元"));
            }
        } else {
            totalIn.setVisibility(View.VISIBLE);
            totalOut.setVisibility(View.VISIBLE);
            totalOne.setVisibility(View.GONE);
            totalIn.setText("总收入：+".concat(AppUtils.formatMoney(res.totalIncome)).concat("元"));
            totalOut.setText("总支出：-".concat(AppUtils.formatMoney(res.totalExpense)).concat("元"));
        }
    }

    /**
     * Passes 1000 as the limit and replaces the adapter's list with the result. shouldShow decides
     * whether the panel opens, so a reload after a save leaves it hidden.
     */
    private void loadHistory(final boolean shouldShow) {
        addDisposable(DataManager.getInstance()
                .getSearchHistoryService()
                .getSearchHistories(this, JZApp.getCurrentUserId(), 1000)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<SearchHistory>>() {
                    @Override
                    public void accept(List<SearchHistory> histories) throws Exception {
                        historyAdapter.setHistories(histories);
                        if (shouldShow) {
                            showHistory();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getSearchHistories failed->", throwable);
                        showToast("读取搜索记录失败");
                    }
                }));
    }

    /**
     * Stamps the entry with the current time and the user id. On success the list reloads quietly,
     * so the new keyword appears the next time the panel opens.
     */
    private void saveHistory(String keyword) {
        SearchHistory history = new SearchHistory();
        history.setDate(System.currentTimeMillis());
        history.setUserId(JZApp.getCurrentUser().getUserId());
        history.setSearchStr(keyword);
        addDisposable(DataManager.getInstance()
                .getSearchHistoryService()
                .addSearchHistory(this, history)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        loadHistory(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("addSearchHistory failed->", throwable);
                        showToast("保存搜索记录失败");
                    }
                }));
    }

    /**
     * The adapter is emptied only after the stored clear succeeds. On failure the chips stay and a
     * toast is shown.
     */
    private void clearHistory() {
        addDisposable(DataManager.getInstance()
                .getSearchHistoryService()
                .clearSearchHistories(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        historyAdapter.clearHistories();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("clearSearchHistories failed->", throwable);
                        showToast("清除搜索记录失败");
                    }
                }));
    }

    /**
     * Looks up bill type names that match the keyword and replaces the hint chips with them. On
     * failure the old hints stay and a toast is shown.
     */
    private void queryHints(String keyword) {
        addDisposable(DataManager.getInstance()
                .getUserBillTypeService()
                .queryBillTypeNames(this, JZApp.getCurrentUserId(), keyword)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> strings) throws Exception {
                        hintAdapter.setHints(strings);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("queryBtNameByKeyWord failed->", throwable);
                        showToast("读取失败失败");
                    }
                }));
    }

    /**
     * The bundle passed from the query chain to the UI: the raw items, the day groups and the
     * income and expense totals.
     */
    static class SearchResult {
        List<DayTotalData> dayGroups;
        List<ChargeItemData> items;
        /**
         * Both totals are positive sums of money and start at 0. showResultSummary adds the sign
         * when it shows them.
         */
        double totalIncome = 0;
        double totalExpense = 0;

        // Groups the items by day and sums up income and expense
        SearchResult(List<ChargeItemData> chargeItems) {
            items = chargeItems;
            List<DayTotalData> groups = new ArrayList<>();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            DayTotalData group = null;
            String lastDay = null;
            // Only consecutive items with the same yyyy-MM-dd string are grouped, so grouping
            // follows the order the list arrives in. Under a money sort, one day can form several
            // groups. Example: days 05, 05, 04 give a group for 05 with count 2 and a group for 04
            // with count 1.
            for (ChargeItemData item : chargeItems) {
                String day = dateFormat.format(item.getDate());
                double imoney;
                // Bill type 0 counts as income and adds to the day's money. Any other type counts
                // as expense and subtracts. Example: income 100 and expense 30 on one day give day
                // money 70, totalIncome 100 and totalExpense 30.
                if (item.getBillType() == 0) {
                    imoney = item.getMoney();
                    totalIncome += item.getMoney();
                } else {
                    imoney = -item.getMoney();
                    totalExpense += item.getMoney();
                }
                // On the first pass lastDay is null, so equals is false and a group is created
                // before group is ever read. This keeps the same-day branch from touching a null
                // group.
                if (day.equals(lastDay)) {
                    group.setCount(group.getCount() + 1);
                    group.setMoney(imoney + group.getMoney());
                } else {
                    if (group != null) {
                        groups.add(group);
                    }
                    group = new DayTotalData(day, imoney, 1);
                    lastDay = day;
                }
            }
            // Adds the last open group, since the loop adds a group only when a new day begins. An
            // empty list leaves dayGroups empty and both totals at 0.
            if (group != null) {
                groups.add(group);
            }
            dayGroups = groups;
        }

        /**
         * Takes groups that are already built, as given. Totals are not computed and stay 0.
         */
        SearchResult(List<DayTotalData> groups, List<ChargeItemData> chargeItems) {
            dayGroups = groups;
            items = chargeItems;
        }
    }
}
