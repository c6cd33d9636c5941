/*
 * Shows the charge list for the current account book, with a floating date label, a month income
 * and spend summary, a badge that shows budget, member count or balance, and a check-in button for
 * a challenge. initContentView builds the views and starts the first loads. It then listens on the
 * app event bus and sends each event to a handler that reloads the matching part. Each load is an
 * Rx chain registered through addDisposable. The exception is the month summary, which keeps its
 * own subscription so a newer load can cancel the older one. pendingCharge, selectedDate,
 * winMoneyState and isToAddRecord are shared between these async callbacks and the click, scroll
 * and result handlers.
 */
package com.lormevio.accounting.jz;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.data.EditRecordEvent;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.NotificationDialog;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.BookActionEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.FragmentVisibilityEvent;
import com.lormevio.accounting.event.IntStringHolder;
import com.lormevio.accounting.event.LoadFinishedEvent;
import com.lormevio.accounting.event.LoadingEvent;
import com.lormevio.accounting.event.OpenAccountBooksEvent;
import com.lormevio.accounting.event.PostEvent;
import com.lormevio.accounting.event.TextHolder;
import com.lormevio.accounting.event.UserDataChangeEvent;
import com.lormevio.accounting.event.UserState;
import com.lormevio.accounting.jz.budget.AddBudgetActivity;
import com.lormevio.accounting.jz.budget.BudgetActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbListActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.WinMoneyData;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.AddIconDrawable;
import com.lormevio.accounting.ui.CardServiceTipPopup;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LoadingDrawable;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.NotificationChecker;
import com.lormevio.accounting.util.TitlePadding;
import com.lormevio.accounting.util.ToastUtil;
import com.lormevio.accounting.util.UserPrefs;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for every button on the screen and receives title padding. The adapter also uses
 * it as its load-more checker, through setLoadMoreChecker(this) and the loadMoreCharges override.
 */
public class AccountFragment extends BaseStateFragment implements OnClickListener, TitlePadding.TitlePaddingListener {

    /**
     * Floating label that shows the date of the row under it. Its tag holds the last Date shown,
     * so scrolling within the same day does not format it again.
     */
    private TextView dateText;
    private AccountMainListAdapter accountAdapter;
    /**
     * Row height in pixels, read from a dimension. updateDateHeader turns a row index into a pixel
     * offset with it, so it treats every row as having this height.
     */
    private float itemHeight;
    /**
     * Distance from the top of the pull view to the top of the date label. It is measured in a
     * post after the first layout and stays 0 until then.
     */
    private float dateLabelOffset;
    private View rootView;
    /**
     * Number of days fetched for each page. calculateDayRange also uses it as the minimum range
     * for a reload.
     */
    private static final int DEFAULT_RANGE_DAYS = 7;
    private static final String SHORT_CUT_ACTION = "ACTION_SHORT_CUT";
    /**
     * Holds the last argument passed to setHeaderVisible. refreshWinMoney only shows the check-in
     * views while it is false, that is, while the date label is not shown.
     */
    private boolean headerHidden;
    /**
     * Request code for a new record. onActivityResult maps it to change mode 0.
     */
    public static final int REQUEST_ADD_RECORD = 0x111;
    /**
     * Request code for editing an existing record. onActivityResult maps it to change mode 1.
     */
    private static final int REQUEST_EDIT_RECORD = 0x112;
    private final int animDuration = 200;
    /**
     * Extra pixels added to the height of the empty-list image. It is 80dp while the end-summary
     * stub has been inflated, and closeEndSummary resets it to 0.
     */
    private int emptyListOffset = 0;
    /**
     * True while a record screen opened from here is in front. It is saved across recreation.
     * While it is true, onChargeChanged skips its reload, because onActivityResult reloads when
     * that screen returns.
     */
    private boolean isToAddRecord = false;
    private ViewStub endSummaryStub;
    /**
     * Charge the list should scroll to after the next reload that has alignment on.
     * scrollToPendingCharge clears it once the row is found.
     */
    private PendingCharge pendingCharge = null;
    /**
     * Kept out of addDisposable so that loadDaySummary can dispose only the previous summary
     * request. onDestroyView disposes it as well.
     */
    private Disposable monthLoadSubscription;
    private Logger logger = new Logger("AccountFragment");
    /**
     * Starts at -1 so the first offset computed in updateDateHeader counts as a change and clears
     * any row selection.
     */
    private float lastScrollOffset = -1;
    /**
     * Date whose month summary was last requested. openMonthDetail picks its month from it, and
     * onListScrolled compares against it to skip repeat loads.
     */
    private Date selectedDate = null;
    /**
     * Once a budget reminder dialog has been shown, no other is shown for the life of this
     * fragment instance.
     */
    private boolean budgetDialogShown = false;
    /**
     * Set by onBookSynced while the date label is visible. onResume then hides the header and
     * clears the flag.
     */
    private boolean pendingRefresh = false;

    /**
     * Id from the last successful state response. claimWinMoney sends it with the check-in
     * request.
     */
    private String winMoneyId;

    /**
     * setHeaderVisible only toggles the check-in views while this is not -1, so hiding the feature
     * also stops them from coming back on scroll.
     */
    private int winMoneyState = -1; // -1:不显示  0、1:接口返回的活动状态

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account;
    }

    @Override
    protected void initContentView(View contentView, @Nullable Bundle savedInstanceState) {
        // Must be stored before initViews, because every view lookup in this class starts from
        // rootView.
        rootView = contentView;
        initViews();
        // Restores the flag so that a record screen opened before recreation still stops
        // onChargeChanged from reloading twice.
        if (savedInstanceState != null) {
            isToAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }

        refreshWinMoney();

        refreshBookInfo();
        // Loads the first page from the top, without scrolling to any pending charge.
        loadCharges(null, false, false);
        // Loads today's month summary. false leaves the badge text to refreshBookInfo instead of
        // writing a balance.
        loadDaySummary(new Date(), false);

        // Handlers are tried in the order written, and only the first type that matches runs.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>(){

            @Override
            public void accept(Object event) {

                if (event instanceof BillChangedEvent) {
                    onChargeChanged((BillChangedEvent) event);
                } else if (event instanceof EditRecordEvent) {
                    onEditRecordEvent((EditRecordEvent) event);
                } else if (event instanceof IntStringHolder) {
                    onBudgetEvent((IntStringHolder) event);
                } else if (event instanceof DataChangedEvent2) {
                    onAccountSwitched((DataChangedEvent2) event);
                } else if (event instanceof AccountChangedEvent) {
                    // 不做处理
                } else if (event instanceof BookActionEvent) {
                    onBookSynced((BookActionEvent) event);
                } else if (event instanceof LoadingEvent) {
                    showDataLoading();
                } else if (event instanceof LoadFinishedEvent) {
                    hideDataLoading();
                } else if (event instanceof BookSwitchEvent) {
                    // A book switch reloads only the charge list. The summary and badge are
                    // refreshed by DataChangedEvent2 through onAccountSwitched.
                    loadCharges(null, false, false);
                } else if (event instanceof UserDataChangeEvent) {
                    // the rows' amounts are written again in the number format now chosen
                    accountAdapter.notifyDataSetChanged();
                } else if (event instanceof UserState
                        || event instanceof PostEvent && "winMoney".equals(((PostEvent) event).name)) {
                    // refreshWinMoney ignores calls within one second of the previous one, so
                    // events that arrive together make a single request.
                    refreshWinMoney();
                } else if(event instanceof TextHolder){
                    // The text is taken as the charge id of a row of type 1 or 2. If no row
                    // matches, parentRow ends equal to the item count.
                    String parentId = ((TextHolder) event).text;
                    int parentRow = 0;
                    for(ChargeListItem chargeListItem : accountAdapter.getItems()){
                        if((chargeListItem.type == 1 || chargeListItem.type == 2)
                                && parentId.equals(chargeListItem.charge.getChargeId())){

                            break;
                        }
                        parentRow++;
                    }
                    ListView listView = ViewFinder.find(rootView, R.id.account_list);
                    int dataStartPosition = listView.getFirstVisiblePosition();
                    int dataEndPosition =  listView.getLastVisiblePosition();
                    // Compares an adapter index with list positions, which treats the two as
                    // matching one to one. The row is redrawn only when it is on screen.
                    if(parentRow >= dataStartPosition && parentRow <= dataEndPosition){
                        accountAdapter.notifyDataSetChanged();
                    }
                }else if(event instanceof UserState){
                    if(((UserState)event).isEnabled()){
                    }
                }
            }
        }));
    }

    @Override
    public void setContentPaddingTop(int paddingTop) {
        // Guards against being called before the content view exists.
        if (rootView != null) {
            final View titleView = rootView.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setPadding(0, paddingTop, 0, 0);
            }
        }
    }

    /**
     * Time of the last state request in milliseconds, used for the one-second throttle.
     */
    private long lastWinMoneyCheckTime;

    private void refreshWinMoney() {
        // For example, a second call 400 ms after the first returns here without touching the
        // views.
        if (System.currentTimeMillis() - lastWinMoneyCheckTime < 1000) {
            return;
        }
        lastWinMoneyCheckTime = System.currentTimeMillis();
        // A missing preference reads as "1", so the button is on until the close dialog writes
        // "0".
        String switchState = UserPrefs.getString(getContext(), "sp_win_money", "1");

        final ImageView winMoneyView = rootView.findViewById(R.id.iv_win_money);

        final View closeView = rootView.findViewById(R.id.close_win_money);

        if (!"1".equals(switchState)) {
            winMoneyState = -1;
            closeView.setVisibility(View.GONE);
            winMoneyView.setVisibility(View.GONE);
            return;
        }


        closeView.setOnClickListener(this);
        winMoneyView.setOnClickListener(this);

        // Sets up the views first. Then the server answer decides whether the button is shown and
        // which image and state apply. Any error hides the button.
        addDisposable(JZApp.getJzNetApi()
                .getWinMoneyState(JZApp.getCurrentUserId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<WinMoneyData>>() {
                    @Override
                    public void accept(ApiResponse<WinMoneyData> response) throws Exception {
                        // Response code 1000 hides the button, the same way the switch being off
                        // does.
                        if (response.getCode() == 1000) {
                            winMoneyState = -1;
                            closeView.setVisibility(View.GONE);
                            winMoneyView.setVisibility(View.GONE);
                            return;
                        }
                        // The views are not forced visible while the date label is shown.
                        // setHeaderVisible shows them later if winMoneyState is no longer -1.
                        if (!headerHidden) {
                            closeView.setVisibility(View.VISIBLE);
                            winMoneyView.setVisibility(View.VISIBLE);
                        }
                        // A response that is not a success still shows the button, with state 0. A
                        // click then opens the page instead of checking in.
                        if (!response.isSuccess()) {
                            winMoneyView.setImageResource(R.drawable.win_money0);
                            winMoneyState = 0;
                        } else {
                            winMoneyState = 1;
                            winMoneyView.setImageResource(R.drawable.win_money1);
                            winMoneyId = response.getResult().getId();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network or parsing failure removes the button and stops setHeaderVisible
                        // from bringing it back.
                        winMoneyState = -1;
                        closeView.setVisibility(View.GONE);
                        winMoneyView.setVisibility(View.GONE);
                    }
                }));

    }

    private void showDataLoading() {
        // Replaces the divider with the loading row. hideDataLoading reverses both changes.
        ViewFinder.find(rootView, R.id.iv_divider).setVisibility(View.GONE);
        ViewFinder.find(rootView, R.id.ll_loading).setVisibility(View.VISIBLE);
        ImageView iv_dataloading = ViewFinder.find(rootView, R.id.iv_dataloading);

        int color = SkinManager.getInstance().getSkinResources().getColor("skin_color_data_loading");
        // The skin returns -1 when it has no value for the key, and light gray is used in that
        // case.
        if (color == -1) {
            color = Color.LTGRAY;
        }
        // A new drawable is created on each call. hideDataLoading stops it and clears it again.
        LoadingDrawable drawable = new LoadingDrawable(color);
        iv_dataloading.setImageDrawable(drawable);
        drawable.start();

    }

    private void refreshBookInfo() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();

        // Personal books get budget text on the badge, and shared books get the member count.
        if (!userExtra.isShareBook()) {  //个人记账 显示预算消息
            loadBudgets();
        } else {  //共享记账 显示成员个数
            loadShareMemberCount();
        }
    }

    private void loadShareMemberCount() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // Returns early with a log when called for a personal book, because a personal book has no
        // share books id to query.
        if (!userExtra.isShareBook()) {
            logger.error("loadShareMemberCount at not shareBook!!!");
            return;
        }
        String booksId = userExtra.getAccountBook().getBooksId();
        final DataManager dataManager = DataManager.getInstance();
        addDisposable(dataManager.getShareBooksService().getMemberCount(getContext(), booksId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        TextView budgetMessageView = ViewFinder.find(rootView, R.id.budget_msg);
                        SkinResources resources = SkinManager.getInstance().getSkinResources();
                        int color = resources.getColor("skin_color_text_second");
                        Drawable background = resources.getDrawable("skin_btn_budget_corner");
                        // Skin values that are missing, -1 for the color and null for the
                        // drawable, leave the badge's current look unchanged.
                        if (color != -1) {
                            budgetMessageView.setTextColor(color);
                        }
                        if (background != null) {
                            budgetMessageView.setBackgroundDrawable(background);
                        }

                        // Writes the count with the default locale, for example 3 gives "3人".
                        budgetMessageView.setText(String.format(Locale.getDefault(), "%d人", integer));
                    }
                }));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsToAddRecord", isToAddRecord);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The summary subscription is not held by addDisposable, so it has to be disposed here.
        if (monthLoadSubscription != null && !monthLoadSubscription.isDisposed()) {
            monthLoadSubscription.dispose();
        }
        // Cancels pending Picasso image requests that carry this tag.
        Picasso.with(getContext()).cancelTag("AccountMainListAdapter");
        super.onDestroyView();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        ImageView iv_dataloading = ViewFinder.find(rootView, R.id.iv_dataloading);
        // The image holds either a LoadingDrawable from showDataLoading or null after
        // hideDataLoading, so the cast matches what this class sets.
        final LoadingDrawable loadingDrawable = (LoadingDrawable) iv_dataloading.getDrawable();
        // Recolors a loading animation that is still running with the current skin color, then
        // redraws the rows.
        if (iv_dataloading.getVisibility() == View.VISIBLE && loadingDrawable != null) {
            int color = SkinManager.getInstance().getSkinResources().getColor("skin_color_data_loading");
            if (color != -1) {
                loadingDrawable.setColor(color);
            }
        }
        accountAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        ListView accountListView = ViewFinder.find(rootView, R.id.account_list);
        // A ViewStub has no parent once it has been inflated. In that case the list is pushed down
        // 126dp and the empty image grows by 80dp. closeEndSummary changes these to 46dp and 0.
        if (endSummaryStub != null && endSummaryStub.getParent() == null) {
            accountListView.setPadding(0, AppUtils.dp2px(getContext(), 126), 0, 0);
            emptyListOffset = AppUtils.dp2px(getContext(), 80);
        }
        ImageView takeAccount = ViewFinder.find(rootView, R.id.take_account);


        final AddIconDrawable addIcon = new AddIconDrawable();
        takeAccount.setImageDrawable(addIcon);
        TextView budgetMessageView = ViewFinder.find(rootView, R.id.budget_msg);
        budgetMessageView.setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_books).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.month_in).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.month_out).setOnClickListener(this);

        // Only an explicit false for useCustomToolbar hides the toolbar. Without arguments, or
        // without the key, it stays visible and the search button gets its listener.
        if (getArguments() != null && !getArguments().getBoolean("useCustomToolbar", true)) {
            ViewFinder.find(rootView, R.id.toolbar).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.toolbar).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.iv_search).setOnClickListener(this);
        }
        dateText = (TextView) rootView.findViewById(R.id.btn_date_time);
        itemHeight = getResources().getDimension(R.dimen.charge_flow_item_height);
        takeAccount.setOnClickListener(this);
        rootView.findViewById(R.id.calendar_container).setOnClickListener(this);
        accountAdapter = new AccountMainListAdapter(getContext());
        // The adapter calls loadMoreCharges on this fragment when it needs the next page.
        accountAdapter.setLoadMoreChecker(this);
        accountListView.setAdapter(accountAdapter);

        updateDayNumber();

        // A change of scroll state reloads the summary and badge for the row at the top. Every
        // scroll frame updates the date label.
        accountListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onListScrolled(view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateDateHeader(view, firstVisibleItem);
            }

        });

        // Measures the empty image once its width is known, and stores the base height that the
        // pull listener stretches from.
        updateEmptyListOffset();
        final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);

        final MainPullView pullView = ViewFinder.find(rootView, R.id.account_content);
        pullView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onPullStart() {
                applyPullOffset(0);
                addIcon.start();
            }

            @Override
            public void onPulling(float offset) {
                // Stretching only happens while the empty image is showing, so pulling a non-empty
                // list does not resize a hidden view.
                if (emptyListView.getVisibility() == View.VISIBLE) {
                    applyPullOffset((int) offset);
                }
            }

            @Override
            public void onPullEnd(boolean pulled) {
                applyPullOffset(0);
                addIcon.stop();
                // A completed pull acts like tapping the add button, so it goes through the same
                // onClick path and the same isToAddRecord flag.
                if (pulled) {
                    EventTracker.onEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    // callOnClick exists from API 15. Older devices use performClick.
                    if (Build.VERSION.SDK_INT >= 15) {
                        ViewFinder.find(rootView, R.id.take_account).callOnClick();
                    } else {
                        ViewFinder.find(rootView, R.id.take_account).performClick();
                    }
                }
            }

            // The tag is the base height from updateEmptyListOffset. For example, a base of 600
            // and an offset of 40 gives a height of 640. With no tag yet, the image is measured
            // instead of stretched.
            void applyPullOffset(int offset) {
                if (emptyListView.getTag() != null) {
                    int originHeight = (Integer) emptyListView.getTag();
                    ViewGroup.LayoutParams lp = emptyListView.getLayoutParams();
                    lp.height = originHeight + offset;
                    emptyListView.setLayoutParams(lp);
                } else {
                    updateEmptyListOffset();
                }
            }
        });

        updateBookIcon();

        // Takes focus on the root view.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        // Posted so that the label and pull view have been laid out before their tops are read.
        accountListView.post(new Runnable() {
            @Override
            public void run() {
                dateLabelOffset = dateText.getTop() - pullView.getTop();
            }
        });
    }

    private void updateDateHeader(AbsListView view, int firstVisibleItem) {
        // With no child rows, for example on an empty list, the date label is hidden and nothing
        // else runs.
        final View firstChild = view.getChildAt(0);
        if (firstChild == null) {
            setHeaderVisible(false);
        } else {
            // Pixel scroll offset from the top, where every row is itemHeight tall. For example,
            // height 60, first row 3 and child top -20 give 60 * 3 + 20 = 200.
            float currentOffset = (int) (itemHeight * firstVisibleItem - firstChild.getTop());

            // Any real scroll clears the selected row and the voice-delete row.
            if (lastScrollOffset != currentOffset) {
                accountAdapter.selectPosition(-1);  //滚动 取消Item选中
                accountAdapter.setVoiceDeletePosition(-1);
                lastScrollOffset = currentOffset;
            }

            // Within 10px of the list padding at the first row, the list counts as being at the
            // top and the label is hidden.
            if (firstVisibleItem == 0 && firstChild.getTop() <= view.getPaddingTop() + 10) {
                setHeaderVisible(false);
            } else {
                setHeaderVisible(true);
            }
            // Index of the row under the middle of the date label. For example, offset 200, label
            // offset 100, label height 40 and row height 60 give (200 + 100 - 10) / 60 = 4.83,
            // which truncates to 4.
            int centerItemPosition = (int) ((currentOffset + dateLabelOffset + (dateText.getHeight() - itemHeight) / 2) / itemHeight);
            List<ChargeListItem> items = accountAdapter.getItems();
            if (centerItemPosition >= 0 && centerItemPosition < items.size()) {
                Date date;
                // A type 0 row takes its date from the row that follows it.
                if (items.get(centerItemPosition).type == 0) {
                    date = items.get(centerItemPosition + 1).charge.getDate();
                } else {
                    date = items.get(centerItemPosition).charge.getDate();
                }
                Date last = (Date) dateText.getTag();
                // Dates are compared by millisecond value, so an equal date in a new object does
                // not format the label again.
                if (last == null || date.getTime() != last.getTime()) {
                    dateText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date));
                    dateText.setTag(date);
                }
            }
        }
    }

    private void onListScrolled(AbsListView view) {
        int pos = view.getFirstVisiblePosition();
        // The first visible position decides both whether the list is at the top and which row's
        // month is summarized.
        boolean isListTop = pos == 0;
        if (isListTop) {
            // At the top, the badge goes back to member count or budget text, replacing any
            // balance text written while scrolled.
            if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                loadShareMemberCount();
            } else {
                loadBudgets();
            }
        }

        List<ChargeListItem> items = accountAdapter.getItems();
        if (pos >= 0 && pos < items.size()) {
            // A type 0 row is skipped for the following row, as in updateDateHeader.
            if (items.get(pos).type == 0) {
                pos += 1;
            }
            ChargeItemData chargeItemData = items.get(pos).charge;
            // Compares Date references. A different Date object for the same day still reloads,
            // and that reload cancels the previous summary request.
            if (chargeItemData != null && chargeItemData.getDate() != selectedDate) {
                // Only when scrolled away from the top does the summary also write that month's
                // balance onto the badge.
                loadDaySummary(chargeItemData.getDate(), !isListTop);
            }
        }
    }

    /**
     * Writes today's day of the month with a leading zero. For example, 5 becomes "05" and 12
     * stays "12".
     */
    private void updateDayNumber() {
        TextView calendar = (TextView) ViewFinder.find(rootView, R.id.calendar);
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        calendar.setText(day > 9 ? day + "" : "0" + day);
    }

    private void showBudgetMessage(BudgetOutData budgetData) {
        TextView budgetMessageView = ViewFinder.find(rootView, R.id.budget_msg);
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        // Resets the badge to the primary colors, which undoes the balance colors that
        // loadDaySummary may have set.
        int color = AppUtils.getColor(getContext(), R.color.skin_color_text_primary);
        Drawable background = AppUtils.getDrawable(getContext(),
                R.drawable.skin_btn_budget_corner);
        budgetMessageView.setTextColor(color);
        budgetMessageView.setBackgroundDrawable(background);
        if (budgetData == null) {
            // onClick compares against this exact text to open the add-budget screen.
            budgetMessageView.setText("添加预算");
        } else {
            // Remaining amount. For example, a budget of 500 and spending of 620 give -120. The
            // prefix switches to overspent and the absolute value, 120, is formatted.
            double budgetLeft = budgetData.budget.getBudgetMoney() - budgetData.outMoney;
            String prefix = "剩余 ";
            if (budgetLeft < 0) {
                prefix = "超支";
            }
            double balance = Math.abs(budgetLeft);
            budgetMessageView.setText(prefix + AppUtils.formatMoney(balance));
        }
    }

    @Override
    public boolean loadMoreCharges() {
        // Continues from the oldest date the adapter holds and appends. Returning true tells the
        // adapter a load has started.
        Date date = accountAdapter.getLastDate();
        loadCharges(date, true, false);
        return true;
    }

    private void onChargeChanged(BillChangedEvent event) {
        // When change type 2 leaves the adapter empty, the empty state is shown right away instead
        // of waiting for the reload.
        if (!isToAddRecord && event.changeType == 2
                && accountAdapter.isEmpty()) {
            final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);
            final ListView accountListView = ViewFinder.find(rootView, R.id.account_list);
            accountAdapter.setLoadingMore(false);
            accountAdapter.setHasMore(false);
            emptyListView.setVisibility(View.VISIBLE);
            accountListView.setVisibility(View.GONE);
            updateEmptyListOffset();
        }
        // While a record screen is open, the reload is left to onActivityResult.
        if (!isToAddRecord) {
            UserCharge charge = event.charge;
            int mode = event.changeType;
            pendingCharge = new PendingCharge(charge, mode);
            // The reload covers every day already loaded, so the list keeps its length. It aligns
            // to the charge unless the change type is 2.
            loadChargesForDays(null, false, mode != 2, calculateDayRange());
        }
        //判断是否是共享账本
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) { //非共享账本
            // Budgets exist only for personal books, so a shared book skips this.
            loadBudgets();
        }

        loadDaySummary(new Date(), false);
    }


    private void loadCharges(final Date date, final boolean append, boolean alignToPending) {
        // Pages by the default range of DEFAULT_RANGE_DAYS days. Callers pass a null date for a
        // fresh load from the top.
        loadChargesForDays(date, append, alignToPending, DEFAULT_RANGE_DAYS);
    }

    private void loadChargesForDays(final Date date, final boolean append, final boolean alignToPending, int days) {
        User user = JZApp.getCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        String booksId = userExtra.getAccountBook().getBooksId();
        DataManager dataManager = DataManager.getInstance();
        // Fetches charges for the given user, book and number of days. The map step turns the
        // charge data into list rows before the result reaches the view.
        addDisposable(dataManager.getChargeService().getChargeItems(getContext(), user.getUserId(), date, days, booksId)
                .map(new Function<List<ChargeItemData>, List<ChargeListItem>>() {
                    @Override
                    public List<ChargeListItem> apply(List<ChargeItemData> chargeItemDataList) throws Exception {
                        return toChargeListItems(chargeItemDataList);
                    }

                    public List<ChargeListItem> toChargeListItems(List<ChargeItemData> data) {
                        return ChargeListItem.fromChargeItems(data);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeListItem>>() {
                    @Override
                    public void accept(List<ChargeListItem> days) {
                        // An empty first page shows the empty state. An empty appended page only
                        // switches off load-more, which also ends the scrollToPendingCharge
                        // search.
                        if (days == null || days.size() == 0) {
                            if (!append) {
                                showCharges(null, false, alignToPending);
                            } else {
                                accountAdapter.setLoadingMore(false);
                                accountAdapter.setHasMore(false);
                            }
                        } else {
                            showCharges(days, append, alignToPending);
                        }
                    }
                }));
    }

    private void updateEmptyListOffset() {
        final ImageView takeAccountView = ViewFinder.find(rootView, R.id.take_account);
        final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);
        // Posted so that the image width is known. Height = intrinsic height / intrinsic width *
        // view width + emptyListOffset + half of the add button + 1. For example, 200 / 300 * 900
        // + 80 + 30 + 1 = 711.
        emptyListView.post(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = emptyListView.getDrawable();
                if (drawable != null) {
                    int imageHeight = (int) ((float) drawable.getIntrinsicHeight() /
                            (float) drawable.getIntrinsicWidth() * emptyListView.getWidth()) + emptyListOffset;
                    ViewGroup.LayoutParams lp = emptyListView.getLayoutParams();
                    lp.height = imageHeight + takeAccountView.getHeight() / 2 + 1;
                    emptyListView.setLayoutParams(lp);
                    // Stores the computed height as the base for pull stretching in
                    // applyPullOffset.
                    emptyListView.setTag(lp.height);
                }
            }
        });
    }

    private void showCharges(List<ChargeListItem> days, boolean append, boolean alignToPending) {
        final ImageView emptyListView = ViewFinder.find(rootView, R.id.empty_list_main);
        final ListView accountListView = ViewFinder.find(rootView, R.id.account_list);
        // Any result ends the current load-more.
        accountAdapter.setLoadingMore(false);
        if (days == null || days.size() == 0) {
            // With no rows the adapter is cleared and load-more is off. The date label is hidden
            // because no row can give it a date.
            accountAdapter.setHasMore(false);
            emptyListView.setVisibility(View.VISIBLE);
            accountListView.setVisibility(View.GONE);
            updateEmptyListOffset();
            accountAdapter.addItems(null, false);
            if (dateText.getVisibility() == View.VISIBLE) {  //没数据时隐藏日期
                setHeaderVisible(false);
            }
        } else {
            emptyListView.setVisibility(View.GONE);
            accountListView.setVisibility(View.VISIBLE);
            // Load-more is switched on again after each non-empty page, and only an empty appended
            // page switches it off.
            accountAdapter.setHasMore(true);
            accountAdapter.addItems(days, append);
            if (alignToPending) {
                // Posted so the list has laid out the new rows before selection or header
                // measurement reads positions.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPendingCharge();
                    }
                });

            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshVisibleDateHeader();
                    }
                });
            }
        }
    }

    private void scrollToPendingCharge() {
        // Nothing to do when no charge is pending, for example after a reload without a preceding
        // add or edit.
        if (pendingCharge == null) {
            return;
        }
        final PendingCharge charge = pendingCharge;
        final int position = accountAdapter.indexOfCharge(charge.charge);
        // If the charge is not among the loaded rows, the next page is appended with alignment on,
        // and this method runs again once that page arrives.
        if (position < 0) {
            Date lastDate = accountAdapter.getLastDate();
            loadCharges(lastDate, true, true);
        } else {
            pendingCharge = null;
            final ListView lv = ViewFinder.find(rootView, R.id.account_list);
            // Selects two rows above the charge so the charge is not at the very top. For example,
            // position 1 selects 0.
            lv.setSelection(Math.max(0, position - 2));
            lv.post(new Runnable() {
                @Override
                public void run() {
                    // Mode 0 marks the row through setEditPosition, and any other mode through
                    // setDeletePosition. This is posted after the selection settles.
                    if (charge.mode == 0) {
                        accountAdapter.setEditPosition(position);
                    } else {
                        accountAdapter.setDeletePosition(position);
                    }
                }
            });
        }
    }

    private void refreshVisibleDateHeader() {
        ListView lv = ViewFinder.find(rootView, R.id.account_list);
        // Recomputes the header for the rows now on screen without waiting for a scroll event.
        updateDateHeader(lv, lv.getFirstVisiblePosition());
    }

    private boolean isAllBillType(Budget budget) {
        // A budget counts as "all" only when its bill type is exactly the string "all".
        return budget.getBillType().equals("all");
    }

    private void loadBudgets() {
        // Returns when the fragment is no longer attached to a context.
        if (getContext() == null) return;
        final User user = JZApp.getCurrentUser();

        UserExtra userExtra = user.getUserExtra();
        //判断是否是分享账本
        if (!userExtra.isShareBook()) {  //不是共享账本

            final DataManager dataManager = DataManager.getInstance();
            // Gets today's budgets, sorts them, and computes the spending for each one in turn. It
            // then collects the list and updates the badge and the reminder on the main thread.
            Disposable disposable = dataManager
                    .getBudgetService()
                    .getBudgetsAtDate(getContext(),
                            user.getUserId(),
                            userExtra.getCurBooksType(),
                            new Date())
                    .toFlowable()
                    .flatMap(new Function<List<Budget>, Flowable<List<Budget>>>() {
                        @Override
                        public Flowable<List<Budget>> apply(List<Budget> budgets) throws Exception {
                            return toSortedBudgets(budgets);
                        }

                        // Each budget is appended. If its bill type is "all", it is moved: type 0
                        // goes to the front, type 1 after all type 0 budgets seen so far, and
                        // others after all type 0 and 1. For example, X(type 0), Y(type 1, all),
                        // Z(type 0, all) ends as Z, X, Y.
                        public Flowable<List<Budget>> toSortedBudgets(List<Budget> budgets) {
                            List<Budget> sortedBudgets = new LinkedList<>();
                            if (budgets.size() > 0) {
                                int levelZeroIndex = 0;
                                int levelOneIndex = 0;
                                for (Budget b : budgets) {
                                    sortedBudgets.add(b);

                                    //排序
                                    Budget ba = sortedBudgets.get(sortedBudgets.size() - 1);
                                    if (ba.getType() == 0) {
                                        levelZeroIndex++;
                                        if (isAllBillType(ba)) {
                                            sortedBudgets.remove(ba);
                                            sortedBudgets.add(0, ba);
                                        }
                                    } else if (ba.getType() == 1) {
                                        levelOneIndex++;
                                        if (isAllBillType(ba)) {
                                            sortedBudgets.remove(ba);
                                            sortedBudgets.add(levelZeroIndex, ba);
                                        }
                                    } else {
                                        if (isAllBillType(ba)) {
                                            sortedBudgets.remove(ba);
                                            sortedBudgets.add(levelZeroIndex + levelOneIndex, ba);
                                        }
                                    }
                                }
                            }
                            return Flowable.just(sortedBudgets);
                        }
                    })
                    .flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                        @Override
                        public Flowable<Budget> apply(List<Budget> budgets) {
                            return toBudgetStream(budgets);
                        }

                        public Flowable<Budget> toBudgetStream(List<Budget> budgets) {
                            return Flowable.fromIterable(budgets);
                        }
                    })
                    .map(new Function<Budget, BudgetOutData>() {
                        @Override
                        public BudgetOutData apply(Budget budget) throws Exception {
                            return loadBudgetOutData(budget);
                        }

                        // blockingGet is used inside the chain, which subscribeOn places on the
                        // worker scheduler, so the wait does not happen on the main thread.
                        public BudgetOutData loadBudgetOutData(Budget budget) throws Exception {
                            Double budgetOut = DataManager.getInstance().getChargeService()
                                    .getBudgetOutMoney(getContext(), user.getUserId(),
                                            user.getUserExtra().getCurBooksType(),
                                            budget.getStartDate(),
                                            budget.getEndDate(),
                                            budget.getBillType()).blockingGet();
                            // Pairs each budget with its spending so later steps can compute what
                            // is left.
                            return new BudgetOutData(budget, budgetOut);
                        }
                    })
                    .toList()
                    .subscribeOn(JZApp.workerScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(JZApp.workerScheduler())
                    .subscribe(new Consumer<List<BudgetOutData>>() {
                        @Override
                        public void accept(List<BudgetOutData> budgetOutData) throws Exception {
                            handleBudgets(budgetOutData);
                        }

                        // Updates the badge first, then picks a budget to remind about, if any.
                        public void handleBudgets(List<BudgetOutData> budgetOutData) throws Exception {
                            updateBudgetMessage(budgetOutData);
                            checkBudgetRemind(budgetOutData);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            handleBudgetError(throwable);
                        }

                        public void handleBudgetError(Throwable throwable) throws Exception {
                            // On failure the error is logged and a toast is shown, and the badge
                            // keeps its previous text.
                            logger.error("getBudgetWithDate failed->", throwable);
                            ToastUtil.make(getContext(), "读取预算支出数据失败", Toast.LENGTH_SHORT).show();
                        }
                    });

            addDisposable(disposable);
        }
    }

    /**
     * 查找预算提醒的数据
     */
    private void checkBudgetRemind(List<BudgetOutData> budgetOutDatas) {
        BudgetOutData remindBudget = null;
        // Picks the first budget whose budget - spent - remind amount is 0 or less and that has
        // not reminded yet. For example, 1000 - 850 - 200 = -50 qualifies.
        if (budgetOutDatas.size() > 0) {
            for (BudgetOutData budgetOutData : budgetOutDatas) {
                //如果余额不超过remindMoney 并且 hasRemind等于0  提示信息
                if ((budgetOutData.budget.getBudgetMoney() - budgetOutData.outMoney
                        - budgetOutData.budget.getRemindMoney() <= 0)
                        && budgetOutData.budget.getHasRemind() == 0) {
                    remindBudget = budgetOutData;
                    break;
                }
            }
            // Both branches pass the result on. showBudgetRemindDialog returns at once when it is
            // null.
            showBudgetRemindDialog(remindBudget); //有超出预算的预算的提醒
        } else {
            showBudgetRemindDialog(remindBudget);
        }
    }

    private void updateBudgetMessage(List<BudgetOutData> budgetOutDatas) {
        BudgetOutData budget = null;
        if (budgetOutDatas.size() > 0) {
            // Prefers the first overspent budget. Otherwise it uses the first in sorted order. An
            // empty list passes null, which shows the add-budget text.
            for (BudgetOutData budgetOutData : budgetOutDatas) {
                if (budgetOutData.budget.getBudgetMoney() < budgetOutData.outMoney) {
                    budget = budgetOutData;
                    break;
                }
            }
            if (budget == null) {
                budget = budgetOutDatas.get(0);
            }
        }
        showBudgetMessage(budget);
    }

    private void loadDaySummary(final Date date, final boolean isTimeToSetBudgetHint) {
        // Returns when the fragment has no context.
        if (getContext() == null) return;
        // Recorded before the async load, so openMonthDetail and onListScrolled see the newly
        // requested month even while it is loading.
        selectedDate = date;
        User user = JZApp.getCurrentUser();
        UserExtra userExtra = user.getUserExtra();
        String booksId = userExtra.getAccountBook().getBooksId();
        // Cancels an earlier summary still in flight, so a slower old result cannot overwrite the
        // newer month.
        if (monthLoadSubscription != null && !monthLoadSubscription.isDisposed()) {
            monthLoadSubscription.dispose();
        }
        Single<double[]> flowable;
        // Shared books are summarized by book only, and personal books by user and book.
        if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            flowable = DataManager.getInstance().getChargeService()
                    .getShareBookMonthInOut(getContext(), booksId, date);
        } else {
            flowable = DataManager.getInstance().getChargeService()
                    .getMonthInOut(getContext(), user.getUserId(), booksId, date);
        }

        monthLoadSubscription = flowable.compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] doubles) {
                        handleSummary(doubles);
                    }

                    public void handleSummary(double[] doubles) {
                        Context context = getContext();
                        // The fragment may be detached by the time the result arrives, and the
                        // views are then left untouched.
                        if (context == null) {
                            return;
                        }

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Calendar.MONTH counts from 0, and the int sum is done before the string
                        // join. For example, March gives 2 + 1 = 3 and the label "3月收入".
                        String incomeLabel = calendar.get(Calendar.MONTH) + 1 + "月收入";
                        String spendLabel = calendar.get(Calendar.MONTH) + 1 + "月支出";


                        ((TextView) ViewFinder.find(rootView, R.id.month_income)).setText(incomeLabel);
                        ((TextView) ViewFinder.find(rootView, R.id.month_spend)).setText(spendLabel);
                        ((TextView) ViewFinder.find(rootView, R.id.income_money)).setText(AppUtils.formatMoney(doubles[0]));
                        ((TextView) ViewFinder.find(rootView, R.id.spend_money)).setText(AppUtils.formatMoney(doubles[1]));

                        if (isTimeToSetBudgetHint) {
                            TextView budgetMessageView = ViewFinder.find(rootView, R.id.budget_msg);
                            // Balance is income minus spending for the month of the row at the
                            // top. Overspending picks one color pair, and anything else picks the
                            // other.
                            budgetMessageView.setText(calendar.get(Calendar.MONTH) + 1 + "月结余:" + AppUtils.formatMoney(doubles[0] - doubles[1]));
                            if (doubles[0] < doubles[1]) {
                                budgetMessageView.setTextColor(ContextCompat.getColor(context, R.color.jieyu));
                                budgetMessageView.setBackgroundResource(R.drawable.btn_full_round_corner_jieyu);
                            } else {
                                budgetMessageView.setTextColor(ContextCompat.getColor(context, R.color.yusuan));
                                budgetMessageView.setBackgroundResource(R.drawable.btn_full_round_corner_yusuan);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleSummaryError(throwable);
                    }

                    public void handleSummaryError(Throwable throwable) {
                        ToastUtil.make(JZApp.getAppContext(), "读取收入支出数据失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void saveBudgetRemindState(Budget budget) {
        // Saves the budget with hasRemind already set to 1, so later checkBudgetRemind passes skip
        // it. The result is only logged.
        addDisposable(DataManager.getInstance()
                .getBudgetService()
                .updateBudget(getContext(), budget)
                .subscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleUpdateResult(integer);

                    }

                    public void handleUpdateResult(Integer integer) {
                        new Logger().debug("integer ->" + integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleUpdateError(throwable);
                    }

                    public void handleUpdateError(Throwable throwable) {
                        new Logger().error("updateBudget failed ->", throwable);
                    }
                }));
        //更新DB中的value  下次获取的时候不回显示
    }

    /**
     * 显示预算提醒dialog
     *
     * @param budgetOutData 数据包括预算的value和已经花费的钱
     */
    private void showBudgetRemindDialog(final BudgetOutData budgetOutData) {
        if (budgetOutData == null) {
            return;
        }
        // The dismiss listener is attached before the shown check, and a dialog that returns early
        // is never shown, so its listener never runs.
        BudgetRemindDialog dialog = new BudgetRemindDialog(getActivity());
        dialog.setBudgetData(budgetOutData);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Marking and saving on dismiss means the reminder is not repeated for this budget
                // once the user has seen it.
                budgetOutData.budget.setHasRemind(1);
                saveBudgetRemindState(budgetOutData.budget);
            }
        });

        // budgetDialogShown limits reminders to one per fragment instance, even if another budget
        // later qualifies.
        if (dialog.isShowing() || budgetDialogShown) {
            return;
        }
        dialog.show();
        budgetDialogShown = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.budget_msg:
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                // A shared book opens the member list. A personal book decides by the badge text
                // it currently shows.
                if (userExtra.isShareBook()) {
                    Context container = JZApp.getAppContext();
                    EventTracker.onEvent(container, "sb_home_member_count", "共享记账-首页-共享账本人数");
                    startActivity(ShareBooksMbListActivity.getStartIntent(getContext()));
                } else {
                    EventTracker.onEvent(getContext(), "tab_budget", "首页-预算");
                    TextView budgetTextView = ViewFinder.find(rootView, R.id.budget_msg);
                    final String text = budgetTextView.getText().toString();
                    // The add-budget text opens the add screen. Any other text except a balance
                    // opens the budget list. Balance text does nothing.
                    if ("添加预算".equals(text)) {
                        Intent intent = AddBudgetActivity.getStartIntent(getContext(), null);
                        startActivity(intent);
                    } else if (!text.contains("结余")) {
                        Intent intent = new Intent(getContext(), BudgetActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.tv_end_summary:
                // Unregistered users get a login hint instead of the summary page.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    String url = "https://accounting.example/app/bill/index.html";
                    startActivity(EndSummaryActivity.getStartIntent(getContext(), url, "2017年账单"));
                } else {
                    ((MainActivity) getActivity()).showLoginHint("亲爱的用户，请登录后再查看2017年账单吧！");
                }
                break;
            case R.id.btn_close:
                closeEndSummary();
                break;
            case R.id.take_account:
                EventTracker.onEvent(getContext(), "main_add_record", "首页-记一笔");
                startActivityForResult(new Intent(getContext(), AddRecordActivity.class), REQUEST_ADD_RECORD);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                // Set after launching, so the BillChangedEvent caused by the new record does not
                // start a second reload.
                isToAddRecord = true;
                break;
            case R.id.calendar_container:
                EventTracker.onEvent(getContext(), "main_calendar", "首页-日历");
                startActivity(new Intent(getContext(), DayChargeActivity.class));
                break;
            case R.id.month_in:
                openMonthDetail(true);
                break;
            case R.id.month_out:
                openMonthDetail(false);
                break;
            case R.id.account_books:
                EventTracker.onEvent(getContext(), "open_account_books", "首页-打开账本");
                JZApp.getEBus().post(new OpenAccountBooksEvent());
                break;
            case R.id.close_win_money:
                showCloseWinMoneyDialog();
                break;
            case R.id.iv_win_money:
                // State 1 checks in. State 0, after a failed state response, opens the challenge
                // page.
                if (winMoneyState == 1) {
                    claimWinMoney();
                } else {
                    AppUtils.openWebPage(getContext(), "连续记账挑战赛", AppConfig.CONTINUOUS_CHARGE_URL, true);
                    EventTracker.onEvent(context, "home_continuous_billing_check", "首页连续记账活动打卡");
                }
                break;
            case R.id.iv_search: {
                Intent intent = new Intent(context, SearchActivity.class);
                context.startActivity(intent);
                break;
            }

        }
    }

    private void showCloseWinMoneyDialog() {
        final Dialog dialog = new Dialog(getContext(), R.style.dialog2);
        dialog.setContentView(R.layout.dialog_close_win_money);
        // Cancel only closes the dialog.
        dialog.findViewById(R.id.btn_negative).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_positive).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming hides the button for good. The "0" preference keeps refreshWinMoney
                // from showing it, and state -1 keeps setHeaderVisible from showing it.
                rootView.findViewById(R.id.close_win_money).setVisibility(View.GONE);
                rootView.findViewById(R.id.iv_win_money).setVisibility(View.GONE);

                UserPrefs.putString(getContext(), "sp_win_money", "0");
                winMoneyState = -1;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void claimWinMoney() {
        final ImageView winMoneyView = rootView.findViewById(R.id.iv_win_money);
        // Disabled during the request so repeated taps do not send more check-ins. Both outcomes
        // enable it again.
        winMoneyView.setEnabled(false);
        final long startTime = System.currentTimeMillis();
        addDisposable(JZApp.getJzNetApi().winMoneyCheckIn(
                JZApp.getCurrentUserId(), winMoneyId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            winMoneyView.setImageResource(R.drawable.win_money1);
                            // The page opens only if success comes back within one second of the
                            // tap. In every case the server message is shown as a toast.
                            if (System.currentTimeMillis() - startTime <= 1000) {
                                AppUtils.openWebPage(getContext(), "连续记账挑战赛", AppConfig.CONTINUOUS_CHARGE_URL, true);
                            }

                        }
                        ToastUtil.make(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        winMoneyView.setEnabled(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        winMoneyView.setEnabled(true);
                    }
                }));
    }

    private void openMonthDetail(boolean in) {
        // Skips the detail screen with a toast when the shown amount text is exactly "0.00".
        if (in) {
            TextView monthIn = ViewFinder.find(rootView, R.id.income_money);
            if (monthIn.getText().toString().equals("0.00")) {
                ToastUtil.make(getContext(), "该月暂无收入哦", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            TextView monthOut = ViewFinder.find(rootView, R.id.spend_money);
            if (monthOut.getText().toString().equals("0.00")) {
                ToastUtil.make(getContext(), "该月暂无支出哦", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Month start comes from selectedDate, or from now if no summary has loaded yet. The time
        // is cleared and the day set to 1, so any day in March gives March 1 at midnight.
        Calendar monthCal = Calendar.getInstance();
        if (selectedDate != null) {
            monthCal.setTime(selectedDate);
        }
        DateUtils.resetTime(monthCal);
        monthCal.set(Calendar.DAY_OF_MONTH, 1);
        Date monthStart = monthCal.getTime();
        User user = JZApp.getCurrentUser();
        // The last argument is 0 for income and 1 for spending.
        startActivity(Form2BookMonthChargesActivity.createIntent(getContext(), user.getUserId(), user.getBooksType(), monthStart,
                in ? 0 : 1));
    }

    private void closeEndSummary() {
        if (endSummaryStub != null) {
            endSummaryStub.setVisibility(View.GONE);
            final ListView listView = ViewFinder.find(rootView, R.id.account_list);
            // Returns the list to the 46dp top padding used without the summary card, and measures
            // the empty image again without the extra offset.
            listView.setPadding(0, AppUtils.dp2px(getContext(), 46), 0, 0);
            emptyListOffset = 0;
            updateEmptyListOffset();
            // The key includes the user id, so closing the card is remembered for each user.
            UserPrefs.putBoolean(getContext(), "endSummaryClosed2018" + JZApp.getCurrentUser().getUserId(), true);
        }
    }

    private void setHeaderVisible(boolean visible) {
        headerHidden = visible;
        // Stops any running animation on the label before its visibility is set directly.
        dateText.animate().cancel();
        // Showing the date label hides the check-in views, and hiding it shows them again, but
        // only while the feature is not -1. INVISIBLE keeps the label's layout space.
        if (visible) {
            if (winMoneyState != -1) {
                rootView.findViewById(R.id.close_win_money).setVisibility(View.GONE);
                rootView.findViewById(R.id.iv_win_money).setVisibility(View.GONE);
            }
            dateText.setVisibility(View.VISIBLE);
        } else {
            if (winMoneyState != -1) {
                rootView.findViewById(R.id.close_win_money).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.iv_win_money).setVisibility(View.VISIBLE);
            }
            dateText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_RECORD || requestCode == REQUEST_EDIT_RECORD) {
            // Cleared for any result, including cancel, so later BillChangedEvent reloads are no
            // longer skipped.
            isToAddRecord = false;
            if (resultCode == Activity.RESULT_OK) {
                // Request codes map to modes: add gives 0 and edit gives 1. scrollToPendingCharge
                // uses the mode to choose how to mark the row.
                int changeMode = requestCode == REQUEST_ADD_RECORD ? 0 : 1;
                UserCharge charge = data.getParcelableExtra("RESULT_ADD_RECORD");
                // Special type charges are not tracked, so the reload scrolls only when another
                // pending charge is still set.
                if (!charge.isSpecialTypeCharge()) {

                    pendingCharge = new PendingCharge(charge, changeMode);
                }
                // Reloads from the top with alignment on, then refreshes today's summary.
                loadCharges(null, false, true);
                loadDaySummary(new Date(), false);

                // After a saved record, the user may be asked about notifications or a shortcut.
                maybeCreateNotification();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onEditRecordEvent(EditRecordEvent event) {
        // Set before launching so the change event from the edit does not reload ahead of
        // onActivityResult.
        isToAddRecord = true;
        startActivityForResult(AddRecordActivity.createWithChargeId(getContext(), event.chargeData.getChargeId()), REQUEST_EDIT_RECORD);
    }

    private void onBudgetEvent(IntStringHolder event) {
        //判断是否是共享账本
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) { //非共享账本
            // Budget events reload only for personal books.
            loadBudgets();
        }
    }

    private void onAccountSwitched(DataChangedEvent2 event) {
        // Only a real change refreshes. It hides the loading row, updates the day number, list,
        // badge, summary and book icon.
        if (event.changed) {
            hideDataLoading();
            updateDayNumber();
            // Reloads as many days as are currently loaded, so the list stays the same length.
            loadChargesForDays(null, false, false, calculateDayRange());
            refreshBookInfo();
            loadDaySummary(new Date(), false);
            updateBookIcon();
        }
    }

    private int calculateDayRange() {
        Date latestDate = accountAdapter.getLastDate();
        latestDate = latestDate == null ? new Date() : latestDate;
        // Days from the oldest loaded date up to today, plus one, with DEFAULT_RANGE_DAYS as the
        // minimum. For example, 20 days back gives 21. An empty adapter uses today, giving 1, so 7
        // is used.
        int days = DateUtils.daysBetween(latestDate, new Date());
        return Math.max(days + 1, DEFAULT_RANGE_DAYS);
    }

    private void maybeCreateNotification() {
        // When notifications are off, the settings prompt is shown once. The flag is set before
        // showing. Later calls, or calls with notifications on, go on to the shortcut offer
        // instead.
        if (!NotificationChecker.isNotificationEnabled()) {
            if (!UserPrefs.getBoolean(getContext(), "SP_CREATE_NOTIFICATION", false)) {
                UserPrefs.putBoolean(getContext(), "SP_CREATE_NOTIFICATION", true);
                final Dialog dialog = new NotificationDialog(getContext());
                dialog.findViewById(R.id.tv_notification).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Opens the system app details screen for this package, where
                        // notifications can be switched on.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", JZApp.getAppContext().getPackageName(), null));
                        getContext().startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                maybeCreateShortcut();
            }
        } else {
            maybeCreateShortcut();
        }
    }

    private void maybeCreateShortcut() {
        Context context = getContext();
        // The offer is made once. The flag is written before the dialog, so Cancel also counts as
        // answered.
        if (!UserPrefs.getBoolean(context, "SP_CREATE_SHORT_CUT", false)) {
            UserPrefs.putBoolean(context, "SP_CREATE_SHORT_CUT", true);
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setMessage("创建桌面快捷图标，可实现2秒记账，是否创建？")
                    .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pins only where the launcher supports pin requests. Otherwise Create
                            // does nothing.
                            if (ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
                                Intent shortCutIntent = new Intent(getContext(), StartActivity.class);
                                // The shortcut starts StartActivity with this action and a data
                                // URI built for AddRecordActivity.
                                shortCutIntent.setAction(SHORT_CUT_ACTION);
                                shortCutIntent.setData(AppUtils.getActivityUri(AddRecordActivity.class, null));
                                // A fixed shortcut id means every pin request uses the same id.
                                ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(getContext(), "lormevio only id")
                                        .setIcon(IconCompat.createWithResource(getContext(), R.mipmap.ic_launcher))
                                        .setShortLabel("记一笔")
                                        .setIntent(shortCutIntent)
                                        .build();
                                ShortcutManagerCompat.requestPinShortcut(getContext(), shortcutInfo, null);
                            }
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }


    private void hideDataLoading() {
        View llLoading = ViewFinder.find(rootView, R.id.ll_loading);
        // Does nothing unless the loading row is showing, so repeat LoadFinishedEvents only sync
        // once per load.
        if (llLoading.getVisibility() == View.VISIBLE) {
            ViewFinder.find(rootView, R.id.iv_divider).setVisibility(View.VISIBLE);
            ImageView iv_dataloading = ViewFinder.find(rootView, R.id.iv_dataloading);
            LoadingDrawable loadingDrawable = (LoadingDrawable) iv_dataloading.getDrawable();
            if (loadingDrawable != null) {
                // Stops the animation and drops the drawable, which onLazyLoad relies on to find
                // null here.
                loadingDrawable.stop();
                iv_dataloading.setImageDrawable(null);
            }
            ViewFinder.find(rootView, R.id.ll_loading).setVisibility(View.GONE);
            String user = JZApp.getCurrentUser().getUserId();
            // Starts a user sync. Its completion is ignored and only errors are logged.
            DataManager.getInstance().getUserService().syncUser(getContext(), user).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    logger.error("syncUser failed->", throwable);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rootView != null) {
            // Clears any row left selected when the user returned from another screen.
            if (accountAdapter.getSelectedPosition() >= 0) {
                accountAdapter.resetSelection();
            }
            // Applies the hide that onBookSynced deferred while the date label was visible.
            if (pendingRefresh) {
                setHeaderVisible(false);
                pendingRefresh = false;
            }
        }

    }

    private void onBookSynced(BookActionEvent event) {
        final int changeAction = event.action;
        // Only action 2 is handled: it refreshes the book icon and badge, and may point at the
        // badge with a hint.
        if (changeAction == 2) {
            if (dateText.getVisibility() == View.VISIBLE) {
                pendingRefresh = true;
            }
            updateBookIcon();
            refreshBookInfo();
            if (event.showMemberHint) {
                showShareMemberHint();
            }
        }
    }

    private void showShareMemberHint() {
        // Posted so the views exist. It also checks at run time that the fragment is resumed and
        // the hint has not been dismissed before.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!isResumed() || UserPrefs.getBoolean(getContext(), "SP_ADD_SHARE_MEMBER_HINT", false)) {
                    return;
                }

                ViewParent currentParent = (ViewParent) rootView;
                // Walks up the parents and closes the first DrawerLayout with id drawer_layout, so
                // the popup is not covered.
                while ((currentParent = currentParent.getParent()) != null) {
                    if (currentParent instanceof View
                            && ((View) currentParent).getId() == R.id.drawer_layout
                            && currentParent instanceof DrawerLayout) {
                        ((DrawerLayout) currentParent).closeDrawers();
                        break;
                    }
                }
                TextView tvShareHint = ViewFinder.find(rootView, R.id.budget_msg);

                new CardServiceTipPopup(getContext(),
                        "点击添加账本成员", 0).showAtView(tvShareHint, 0, 0, Gravity.CENTER)
                        .setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // The hint counts as seen only once the popup is dismissed, so it
                                // can appear again until then.
                                UserPrefs.putBoolean(getContext(), "SP_ADD_SHARE_MEMBER_HINT", true);
                            }
                        });
            }
        });

    }


    private void updateBookIcon() {
        JZImageView imageView = ViewFinder.find(rootView, R.id.account_books);
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // parentType indexes the icon name array. Values outside it fall back to the first name.
        int icon = userExtra.getAccountBook().getParentType();
        String[] iconNames = getResources().getStringArray(R.array.bookParentIcon);
        String iconName = iconNames[0];
        if (icon >= 0 && icon < iconNames.length) {
            iconName = iconNames[icon];
        }
        String colorStr = userExtra.getAccountBook().getColor();
        // An empty color string leaves the icon as it is. For a comma list, only the part before
        // the first comma is parsed.
        if (!TextUtils.isEmpty(colorStr)) {
            int color = -1;
            if (colorStr.contains(",")) {
                color = Color.parseColor(colorStr.split(",")[0]);
            } else {
                color = Color.parseColor(colorStr);
            }
            imageView.setImageState(new JZImageView.ImageStateBuilder().setIcon(iconName).setColor(color));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Read before super updates it, so the event is posted only when visibility really
        // changes.
        boolean originVisibleHint = getUserVisibleHint();

        super.setUserVisibleHint(isVisibleToUser);

        if (originVisibleHint != isVisibleToUser) {
            JZApp.getEBus().post(new FragmentVisibilityEvent(isVisibleToUser));
        }
    }

    /**
     * A charge to find after a reload, with its mode: 0 from an add, 1 from an edit, or the change
     * type from a BillChangedEvent.
     */
    private static class PendingCharge {
        final UserCharge charge;
        final int mode;

        PendingCharge(UserCharge charge, int mode) {
            this.charge = charge;
            this.mode = mode;
        }
    }

    /**
     * Listener whose cancel goes to onAnimationEnd and repeat to onAnimationStart, so only start
     * and end need logic.
     */
    private class AnimatorCallbacks implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            onAnimationStart(animator);
        }
    }
}
