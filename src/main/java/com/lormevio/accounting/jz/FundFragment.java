/*
 * Shows the current user's fund accounts in one RecyclerView. The list switches between a grouped,
 * collapsible adapter and a flat classical adapter, chosen by the fundExpend value on the user's
 * UserExtra. loadFundAccounts runs at start-up and on almost every event-bus event. It fills both
 * adapters, applies the saved fund-id filter, starts separate async stat pipelines for credit,
 * house-loan and AntCashNow accounts, and then totals the visible balances in refreshSummary.
 * Header taps toggle balance visibility, open a popup that picks which accounts are counted, or
 * open an animated dialog that picks the list style; each choice is written back through
 * saveUserExtra or saveFundExpend. The fields eyeOpen, totalMoney, fundTypeText, pendingFundId and
 * lastFundExpend carry state between these paths.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.adapter.FundAccountListAdapter;
import com.lormevio.accounting.adapter.SelectFundAccountAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.RepaymentChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.LoanEvent;
import com.lormevio.accounting.event.AccountClosedEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.event.StringIntHolder;
import com.lormevio.accounting.event.NameHolder;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.AccountOrderChangedEvent;
import com.lormevio.accounting.data.AccountStat;
import com.lormevio.accounting.data.category.CategoryItem;
import com.lormevio.accounting.db.AntCashNow;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.UserPrefs;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.fundAccount.FundAccountTypeActivity;
import com.lormevio.accounting.jz.fundAccount.FundAnalyseActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.JZLinearLayoutManager;
import com.lormevio.accounting.ui.CardServiceTipPopup;
import com.lormevio.accounting.ui.ArrowBackgroundDrawable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener so one onClick handles both the header buttons and the buttons
 * inside the style dialog.
 */
public class FundFragment extends BaseStateFragment implements View.OnClickListener {

    private final Logger logger = new Logger("FundFragment");

    /**
     * Null until initContentView runs; the event handler, setContentPaddingTop, onLazyLoad and
     * showGuideIfNeeded all check it before touching views.
     */
    private View rootView;
    private RecyclerView accountList;
    private FundAccountListAdapter collapsibleAdapter;//分组收起或者展开
    private FundAccountAdapter classicalAdapter;//不分组
    /**
     * Mirrors UserExtra.isFundEyeOpen; while false, refreshSummary shows asterisks and the
     * collapsed-bar title is never given the total.
     */
    private boolean eyeOpen;
    private AppBarLayout appBar;

    /**
     * Built once on the first showStyleDialog call and reused afterwards; animateStyleDialogClose
     * only acts while it is showing.
     */
    private Dialog styleDialog;

    /**
     * Written only by refreshSummary while eyeOpen is true, and read by the app-bar offset
     * listener when the bar is fully collapsed.
     */
    private double totalMoney;

    /**
     * Header label such as "全部账户(3)" or "3个账户", rebuilt in every refreshSummary call and reused as
     * the prefix of the collapsed title.
     */
    private String fundTypeText;

    /**
     * Set when an AccountChangedEvent of type 0 arrives, then consumed once by the next completed
     * load to scroll to the matching item.
     */
    private String pendingFundId;
    /**
     * Starts at -1 so the first refreshListLayout call sees a change for stored modes 0, 1 or 2
     * and attaches an adapter; later calls do nothing unless the mode really changed.
     */
    private int lastFundExpend = -1;

    /**
     * Created once and kept, so the removeItemDecoration call in the non-classical branch removes
     * the same instance that the classical branch added.
     */
    private RecyclerView.ItemDecoration itemDecoration;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_fund;
    }

    @Override
    protected void initContentView(View view, @Nullable Bundle savedInstanceState) {
        rootView = view;

        appBar = (AppBarLayout) ViewFinder.find(rootView, R.id.app_bar);
        final TextView fundTypeView = (TextView) ViewFinder.find(rootView, R.id.tv_fund_type);
        // When the bar is fully collapsed, the title shows the total next to the label; for
        // example, a scroll range of 300 and an offset of -300 gives abs 300 >= 300. On any
        // partial expand the plain label comes back. Nothing happens while balances are hidden.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
                if (eyeOpen) {
                    if (Math.abs(verticalOffset) >= appBar.getTotalScrollRange()) {
                        fundTypeView.setText(fundTypeText + ": " + AppUtils.formatMoneyGrouped(totalMoney));
                    } else {
                        // Checks for a colon so the text is reset only once after leaving the
                        // collapsed state, not on every offset callback.
                        if (fundTypeView.getText().toString().indexOf(":") > 0) {
                            fundTypeView.setText(fundTypeText);
                        }
                    }
                }
            }
        });

        // All header controls route to this fragment's onClick and are told apart there by view
        // id.
        View transform = ViewFinder.find(rootView, R.id.btn_transform);
        transform.setOnClickListener(this);//转账
        View btnEyeStatus = ViewFinder.find(rootView, R.id.money_on_off);
        btnEyeStatus.setOnClickListener(this);
        View addAccount = ViewFinder.find(rootView, R.id.add_account);
        addAccount.setOnClickListener(this);
        View styleState = ViewFinder.find(rootView, R.id.btn_fund_state);
        styleState.setOnClickListener(this);
        View arrow = ViewFinder.find(rootView, R.id.ic_arrow);
        arrow.setOnClickListener(this);
        View tvMoney = ViewFinder.find(rootView, R.id.head_money);
        tvMoney.setOnClickListener(this);
        View img = ViewFinder.find(rootView, R.id.fund_form);
        img.setOnClickListener(this);

        subscribeEvents();

        accountList = (RecyclerView) rootView.findViewById(R.id.account_list);
        // JZLinearLayoutManager supplies the layout manager that loadFundAccounts later uses to
        // scroll to a newly added account.
        accountList.setLayoutManager(new JZLinearLayoutManager(getContext()));
        accountList.setHasFixedSize(true);

        // Both adapters are bound to the same RecyclerView, but refreshListLayout keeps only one
        // of them attached and set at a time.
        classicalAdapter = new FundAccountAdapter(accountList);
        collapsibleAdapter = new FundAccountListAdapter(accountList);

        refreshListLayout();

        // A stored flag decides whether the new-feature dot on the style button shows. onClick
        // sets the same flag to true when that button is tapped, which hides the dot for good.
        boolean noDot = UserPrefs.getBoolean(getActivity(), "", false);
        View ivDot = ViewFinder.find(rootView, R.id.fund_style_dot);
        ivDot.setVisibility(noDot ? View.GONE : View.VISIBLE);

        //set eyeStatus
        eyeOpen = JZApp.getCurrentUser().getUserExtra().isFundEyeOpen();
        collapsibleAdapter.setAmountVisible(eyeOpen);
        classicalAdapter.setBalanceVisible(eyeOpen);

        loadFundAccounts();
    }

    /**
     * Swaps the attached adapter only when fundExpend differs from lastFundExpend. Mode 2 uses the
     * flat classical adapter with an 8dp bottom gap per item. Any other mode uses the collapsible
     * adapter, fully expanded when the mode is 1 and collapsed when it is 0. Accounts already held
     * by the outgoing adapter are copied over, so the switch shows data without waiting for a
     * reload.
     */
    private void refreshListLayout() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        int fundExpend = userExtra.getFundExpend();

        // The null check covers calls made before initContentView has created the list.
        if (accountList != null && lastFundExpend != fundExpend) {

            lastFundExpend = fundExpend;
            if (fundExpend == 2) {
                classicalAdapter.attachToRecyclerView(accountList);
                collapsibleAdapter.detachFromRecyclerView();
                accountList.setAdapter(classicalAdapter);
                // The collapsible adapter still holds the last loaded list (loadFundAccounts fills
                // both), so the classical view can show it at once.
                final List<CategoryItem> accounts = collapsibleAdapter.getAccounts();
                if (accounts != null && accounts.size() > 0) {
                    classicalAdapter.setAccounts(accounts, true);
                    String fundIds = userExtra.getFundIds();
                    // "all" means no filtering; any other value is a comma-separated list of fund
                    // ids, for example "a,b" becomes ["a","b"].
                    if ("all".equals(fundIds)) {
                        classicalAdapter.filterByIds(null, false);
                    } else {
                        classicalAdapter.filterByIds(fundIds.split(","), false);
                    }
                }
                if (itemDecoration == null) {
                    // Converted once when the decoration is first built; the anonymous class
                    // captures this pixel value.
                    final int offset = AppUtils.dpToPx(getContext(), 8.0f);
                    itemDecoration = new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            outRect.left = 0;
                            outRect.top = 0;
                            outRect.right = 0;
                            outRect.bottom = offset;
                        }
                    };
                }
                // Paired with the removal in the other branch; because this branch runs only on a
                // change into mode 2, the decoration is never added twice in a row.
                accountList.addItemDecoration(itemDecoration);
            } else {
                collapsibleAdapter.attachToRecyclerView(accountList);
                classicalAdapter.detachFromRecyclerView();
                accountList.setAdapter(collapsibleAdapter);
                // Null when mode 2 has never been used in this fragment instance, so there is
                // nothing to remove.
                if (itemDecoration != null) {
                    accountList.removeItemDecoration(itemDecoration);
                }
                final List<CategoryItem> accounts = classicalAdapter.getAccounts();
                if (accounts != null && accounts.size() > 0) {
                    collapsibleAdapter.setAccounts(accounts, true);
                }
                // Mode 1 expands every group and any other value here (0) collapses them.
                collapsibleAdapter.setExpandAllAndRefresh(fundExpend == 1);
            }
        }
    }

    @Override
    public void setContentPaddingTop(int paddingTop) {
        if (rootView != null) {
            View toolbar = ViewFinder.find(rootView, R.id.toolbar);
            if (toolbar != null) {
                toolbar.setPadding(0, paddingTop, 0, 0);
            }
        }
    }

    /**
     * One bus subscription, registered through addDisposable. Nearly every data-related event
     * triggers a full loadFundAccounts, so the list, filters, stats and summary are all rebuilt
     * rather than patched.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Events can arrive before the view is created; loading needs rootView, so
                        // they are dropped until then.
                        if (rootView == null) {
                            return;
                        }
                        if (o instanceof AccountChangedEvent) {
                            // For type 0 the new fund id is remembered for the post-load scroll
                            // and appended to UserExtra's id filter. The UserExtra is saved only
                            // when appendFundId reports a change, which avoids a redundant write.
                            if (((AccountChangedEvent) o).type == 0) {
                                pendingFundId = ((AccountChangedEvent) o).account.getFundId();
                                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                if (userExtra.appendFundId(pendingFundId)) {
                                    saveUserExtra(userExtra);
                                }
                            }
                            loadFundAccounts();
                        } else if (o instanceof ChargeChangeEvent) {
                            loadFundAccounts();
                        } else if (o instanceof BillChangedEvent) {
                            loadFundAccounts();
                        } else if (o instanceof DataChangedEvent2) {
                            // DataChangedEvent2 triggers a reload only when its changed flag is
                            // true.
                            if (((DataChangedEvent2) o).changed) {
                                loadFundAccounts();
                            }
                        } else if (o instanceof LoanEvent) {
                            loadFundAccounts();
                        } else if (o instanceof TransferChangedEvent) {
                            loadFundAccounts();
                        } else if (o instanceof AccountOrderChangedEvent) {

                        } else if (o instanceof AccountClosedEvent) {
                            loadFundAccounts();//关闭资金账户
                        } else if (o instanceof FixedProductEvent) {
                            loadFundAccounts();
                        } else if (o instanceof RefreshEvent) {//主动刷新
                            loadFundAccounts();
                        } else if (o instanceof RepaymentChangeEvent) {
                            loadFundAccounts();//还款变化
                        } else if (o instanceof AccountChangeEvent) {
                            loadFundAccounts();
                        } else if (o instanceof StringIntHolder) {
                            loadFundAccounts();
                        } else if (o instanceof NameHolder) {
                            loadFundAccounts();
                        }
                    }
                }));
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (rootView != null) {
            TextView tvMoney = (TextView) rootView.findViewById(R.id.head_money);
            JZImageView ivArrow = (JZImageView) ViewFinder.find(rootView, R.id.ic_arrow);
            int color;
            com.skin.core.SkinResources res = com.skin.core.SkinManager.getInstance().getResourceManager();
            if (classicalAdapter.hasNoDivider()) {//全部
                color = res.getColor("skin_color_text_primary");
                // The skin manager returns -1 when it has no value for the name, and the code then
                // falls back to the colour bundled in the app resources.
                if (color == -1) {
                    color = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.skin_color_text_primary);
                }
            } else {
                color = res.getColor("skin_color_text_third");
                if (color == -1) {
                    color = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.skin_color_text_third);
                }
            }

            tvMoney.setTextColor(color);
            ivArrow.setImageColor(color);
        }
    }

    //加载资金账户信息
    private void loadFundAccounts() {
        User user = JZApp.getCurrentUser();
        addDisposable(DataManager.getInstance()
                .getFundAccountService()
                .getFundAccountList(getContext().getApplicationContext(), user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // Raw Consumer, so the emitted list is cast unchecked to
                        // List<CategoryItem>.
                        onAccountsLoaded((List<CategoryItem>) o);
                    }

                    private void onAccountsLoaded(List<CategoryItem> accounts) throws Exception {
                        // Runs first so the attached adapter matches the current mode before the
                        // data is handed over.
                        refreshListLayout();
                        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                        int fundExpend = userExtra.getFundExpend();
                        String fundIds = userExtra.getFundIds();
                        JZImageView btnFundState = (JZImageView) ViewFinder.find(rootView, R.id.btn_fund_state);
                        collapsibleAdapter.setFundFilter(fundIds);
                        // The boolean argument is true only for the adapter that refreshListLayout
                        // has attached for this mode; the detached one just keeps a copy for the
                        // next switch.
                        if (fundExpend == 2) {
                            btnFundState.setImageResource(R.drawable.ic_fund_classical);
                            classicalAdapter.setAccounts(accounts, true);
                            collapsibleAdapter.setAccounts(accounts, false);
                        } else {
                            btnFundState.setImageResource(fundExpend == 0 ? R.drawable.ic_fund_collaspse :
                                    R.drawable.ic_fund_expend);
                            collapsibleAdapter.setExpandAll(fundExpend == 1);
                            classicalAdapter.setAccounts(accounts, false);
                            collapsibleAdapter.setAccounts(accounts, true);
                        }
                        // Same id-filter rule as refreshListLayout: "all" clears the filter,
                        // otherwise the comma-separated ids are used.
                        if ("all".equals(fundIds)) {
                            classicalAdapter.filterByIds(null, false);
                        } else {
                            classicalAdapter.filterByIds(fundIds.split(","), false);
                        }
                        // Each pipeline finishes on its own later and patches single accounts by
                        // fund id; refreshSummary runs at once from the list's amounts and does
                        // not wait for them.
                        refreshCreditAccounts(accounts);
                        refreshHouseLoans(accounts);
                        refreshAntCash(accounts);
                        refreshSummary();

                        // Finds the first account whose name equals pendingFundId and scrolls
                        // there. For example, names [a, x] with pending "x" give position 1. The
                        // field is cleared so the scroll happens only after this one load.
                        if (!TextUtils.isEmpty(pendingFundId)) {
                            int length = accounts.size();
                            int position = 0;
                            for (; position < length; position++) {
                                if (pendingFundId.equals(accounts.get(position).getName())) {
                                    break;
                                }
                            }
                            pendingFundId = null;
                            accountList.getLayoutManager().scrollToPosition(position);
                        }
                    }
                }));
    }

    /**
     * For each account whose kind code counts as credit, loads its CreditExtra and tags it with a
     * type taken from the kind code. buildCreditBills then turns it into an AccountStat, which is
     * pushed into both adapters by fund id.
     */
    private void refreshCreditAccounts(List<CategoryItem> categoryItems) {
        if (categoryItems == null) {
            return;
        }

        addDisposable(Flowable.fromIterable(categoryItems)
                .filter(new Predicate<CategoryItem>() {
                    @Override
                    public boolean test(CategoryItem categoryItem) throws Exception {
                        return FundAccount.isCreditTypeAccount(categoryItem.getKindCode());
                    }
                })
                .flatMap(new Function<CategoryItem, Flowable<Optional<CreditExtra>>>() {
                    @Override
                    public Flowable<Optional<CreditExtra>> apply(CategoryItem categoryItem) throws Exception {
                        // blockingGet runs the lookup synchronously on whatever thread executes
                        // this flatMap, one account at a time.
                        Optional<CreditExtra> creditExtra = DataManager.getInstance().getCreditExtraService()
                                .getCreditByFundId(getContext(), categoryItem.getName())
                                .blockingGet();
                        CreditExtra extra = creditExtra.orNull();
                        if (extra != null) {
                            String kindCode = categoryItem.getKindCode();
                            // Kind code "3" maps to type 0, "16" to type 1 and "23" to type 2; any
                            // other code leaves the stored type unchanged. Type 2 changes how
                            // buildCreditBills derives the repay day.
                            if ("3".equals(kindCode)) {
                                extra.setType(0);
                            } else if ("16".equals(kindCode)) {
                                extra.setType(1);
                            } else if ("23".equals(kindCode)) {
                                extra.setType(2);
                            }
                        }
                        // A missing extra travels on as an empty Optional, and buildCreditBills
                        // turns a null extra into an empty Flowable, so that account simply yields
                        // no stat.
                        return Flowable.just(Optional.ofNullable(extra));
                    }
                })
                .flatMap(new Function<Optional<CreditExtra>, org.reactivestreams.Publisher<AccountStat>>() {
                    @Override
                    public org.reactivestreams.Publisher<AccountStat> apply(Optional<CreditExtra> optional) throws Exception {
                        // collection is true here, so in-cycle accounts also get debt and
                        // available balance computed.
                        return buildCreditBills(getContext(), optional.orNull(), true);
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onStatLoaded((AccountStat) o);
                    }

                    private void onStatLoaded(AccountStat stat) throws Exception {
                        // The fund id is read back from the stat's own CreditExtra, which ties the
                        // result to the right row even though flatMap may reorder emissions.
                        String fundId = stat.getCreditExtra().getFundAccount().getFundId();
                        collapsibleAdapter.setAccountStat(fundId, stat);
                        classicalAdapter.updateSummary(fundId, stat);
                    }
                }));
    }

    /**
     * 计算信用账户的账单周期
     *
     * @param collection 为 true 且在还款周期内时，同时统计欠款与可用余额
     */
    public static Flowable<AccountStat> buildCreditBills(Context context, final CreditExtra extra, final boolean collection) {
        // A null extra produces an empty stream rather than an error, so callers can pass
        // Optional.orNull directly.
        if (extra == null) {
            return Flowable.empty();
        } else {
            // The application context is captured up front; the emitter body runs only on
            // subscription, possibly on another thread.
            final Context appContext = context.getApplicationContext();
            Flowable<AccountStat> result = Flowable.create(new FlowableOnSubscribe<AccountStat>() {
                @Override
                public void subscribe(FlowableEmitter<AccountStat> emitter) throws Exception {
                    // Cold source: all date work and the debt query run on each subscription, and
                    // it always emits exactly one AccountStat and then completes.
                    AccountStat stat = new AccountStat(extra);
                    int todayMonth;
                    int todayDay;
                    Date today;
                    Date paymentTime;
                    Date billTime;
                    boolean isCurrentMonth;
                    Calendar cal = DateUtils.getTodayCalendar();
                    today = cal.getTime();
                    todayDay = cal.get(Calendar.DAY_OF_MONTH);
                    int billDay = extra.getBillDate();
                    int repayDay = extra.getPaymentDueDate();

                    // Type 2 ignores the stored due date and uses bill day plus 9 days. If that
                    // wraps into the next month, it is recomputed from the previous month's bill
                    // day. For example, in June with billDay 25: June 25 + 9 = July 4, and 4 < 25,
                    // so May 25 + 9 = June 3 gives repayDay 3. With billDay 10 the sum is 19 and
                    // no recompute happens.
                    if (extra.getType() == 2) {
                        Calendar c2 = DateUtils.getTodayCalendar();
                        c2.set(Calendar.DAY_OF_MONTH, billDay);
                        c2.add(Calendar.DAY_OF_MONTH, 9);
                        repayDay = c2.get(Calendar.DAY_OF_MONTH);
                        if (repayDay < billDay) {
                            c2 = DateUtils.getTodayCalendar();
                            c2.set(Calendar.DAY_OF_MONTH, billDay);
                            c2.add(Calendar.MONTH, -1);
                            c2.add(Calendar.DAY_OF_MONTH, 9);
                            repayDay = c2.get(Calendar.DAY_OF_MONTH);
                        }
                    }

                    // Repay day earlier in the month than the bill day means each bill is paid in
                    // the following month; the three branches place today relative to those two
                    // days.
                    if (repayDay < billDay) {//还款日在出账日前
                        int maxDay;
                        // Before this month's repay day, so the open bill came out last month and
                        // todayMonth is the previous month. For example, billDay 20, repayDay 8,
                        // today 5 May: month April, payment 8 May, next bill 20 May, in cycle.
                        if (todayDay < repayDay) {//今天在还款日期前
                            // Stepping back and forth leaves the month as it was, and the
                            // day-of-month is overwritten just below, so only the previous-month
                            // read matters.
                            cal.add(Calendar.MONTH, -1);
                            todayMonth = cal.get(Calendar.MONTH);
                            cal.add(Calendar.MONTH, 1);

                            // Clamps to the month's length, for example repayDay 31 in a 30-day
                            // month becomes the 30th.
                            maxDay = Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), repayDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);
                            paymentTime = cal.getTime();

                            cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), billDay));
                            billTime = cal.getTime();

                            isCurrentMonth = true;
                        } else if (todayDay >= billDay) {//今天在账单日后
                            todayMonth = cal.get(Calendar.MONTH);

                            cal.add(Calendar.MONTH, 1);

                            maxDay = Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), repayDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);
                            paymentTime = cal.getTime();

                            cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), billDay));
                            billTime = cal.getTime();

                            isCurrentMonth = true;
                        } else {//今天在账单日前
                            todayMonth = cal.get(Calendar.MONTH);

                            cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), billDay));
                            billTime = cal.getTime();

                            cal.add(Calendar.MONTH, 1);
                            cal.set(Calendar.DAY_OF_MONTH, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), repayDay));
                            paymentTime = cal.getTime();

                            isCurrentMonth = false;
                        }
                    } else { //还款日在出账日后
                        int maxDay;
                        // Inside the window from bill day to repay day. For example, billDay 5,
                        // repayDay 25, today 10 May: payment 25 May, next bill 5 June, in cycle.
                        if (todayDay >= billDay && todayDay <= repayDay) {//在本月还款日前
                            int maxMonthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                            todayMonth = cal.get(Calendar.MONTH);
                            maxDay = Math.min(maxMonthDay, repayDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);
                            paymentTime = cal.getTime();

                            // The bill day is set in the current month first and then moved one
                            // month on; the clamp uses the current month's length, so billDay 31
                            // in April gives 30 May.
                            maxDay = Math.min(maxMonthDay, billDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);

                            cal.add(Calendar.MONTH, 1);
                            billTime = cal.getTime();

                            isCurrentMonth = true;
                        } else if (todayDay < billDay) {//在本月账单日前
                            todayMonth = cal.get(Calendar.MONTH);

                            int maxMonthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                            maxDay = Math.min(maxMonthDay, repayDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);
                            paymentTime = cal.getTime();

                            maxDay = Math.min(maxMonthDay, billDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);

                            billTime = cal.getTime();

                            isCurrentMonth = false;
                        } else {//在本月还款日后，下月账单日前
                            cal.add(Calendar.MONTH, 1);
                            int maxMonthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                            maxDay = Math.min(maxMonthDay, repayDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);

                            todayMonth = cal.get(Calendar.MONTH);

                            paymentTime = cal.getTime();

                            maxDay = Math.min(maxMonthDay, billDay);
                            cal.set(Calendar.DAY_OF_MONTH, maxDay);

                            billTime = cal.getTime();

                            isCurrentMonth = false;
                        }
                    }

                    // Calendar.MONTH is zero-based, so 1 is added to store January as 1.
                    stat.setMonth(todayMonth + 1);//月份
                    // Both counts come from DateUtils.daysBetween with the computed date first and
                    // today second.
                    stat.setRepayDays(DateUtils.daysBetween(paymentTime, today));//还款
                    stat.setBillDays(DateUtils.daysBetween(billTime, today));//出账
                    stat.setInRepayCycle(isCurrentMonth);//在还款周期内

                    // Rebuilds the current bill period from todayMonth and asks the fund service
                    // for the money owed and still available in that window.
                    if (collection && isCurrentMonth) {//在还款周期内 自动计算欠款与可用余额
                        Calendar calendar = Calendar.getInstance();
                        // Day 1 is set before the month so that setting a shorter month cannot
                        // roll over; for example, 31 January changed to February would otherwise
                        // land in March.
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        // A todayMonth later than the current month means it belongs to last year;
                        // for example, in January a todayMonth of 11 (December) moves the year
                        // back by one.
                        if (todayMonth > calendar.get(Calendar.MONTH)) {
                            calendar.add(Calendar.YEAR, -1);
                        }
                        calendar.set(Calendar.MONTH, todayMonth);

                        // Both the bill date and the due date are clamped to the length of
                        // todayMonth.
                        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, extra.getBillDate()));
                        Date billDate = calendar.getTime();

                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, repayDay));
                        // As in the cycle branches, a repay day before the bill day falls in the
                        // following month. For example, todayMonth April, billDay 20, repayDay 8
                        // gives bill 20 April and due 8 May.
                        if (repayDay < billDay) {
                            calendar.add(Calendar.MONTH, 1);
                        }
                        Date dueDate = calendar.getTime();

                        // Blocking query on the subscribing thread; index 0 is taken as debt and
                        // index 1 as available balance.
                        double[] sums = DataManager.getInstance().getFundAccountService()
                                .getCreditBillMoney(appContext, extra.getFundAccount().getFundId(), billDate, dueDate)
                                .blockingGet();
                        stat.setDebt(sums[0]);//欠款
                        stat.setBalance(sums[1]);//可用余额
                    }

                    emitter.onNext(stat);
                    emitter.onComplete();
                }
            }, BackpressureStrategy.BUFFER);
            return result;
        }
    }

    /**
     * Same shape as the credit pipeline: filters house-loan kinds, loads each HouseLoan and then
     * its fund balance, both blocking, and turns them into a stat. A null list is skipped
     * entirely.
     */
    private void refreshHouseLoans(List<CategoryItem> categoryItems) {
        if (categoryItems != null) {
            addDisposable(
                    Flowable.fromIterable(categoryItems)
                            .filter(new Predicate<CategoryItem>() {
                                @Override
                                public boolean test(CategoryItem categoryItem) throws Exception {
                                    return FundAccount.isHouseLoanAccount(categoryItem.getKindCode());
                                }
                            })
                            .flatMap(new Function<CategoryItem, Flowable<Optional<HouseLoan>>>() {
                                @Override
                                public Flowable<Optional<HouseLoan>> apply(CategoryItem categoryItem) throws Exception {
                                    Optional<HouseLoan> houseLoan = DataManager.getInstance().getHouseLoanService()
                                            .getHouseLoanByFundId(context, categoryItem.getName())
                                            .blockingGet();
                                    // Re-wraps the lookup result so an absent loan reaches the
                                    // next step as an empty Optional, which that step turns into
                                    // an empty stream.
                                    return Flowable.just(Optional.ofNullable(houseLoan.orNull()));
                                }
                            })
                            .flatMap(new Function<Optional<HouseLoan>, org.reactivestreams.Publisher<AccountStat>>() {
                                @Override
                                public org.reactivestreams.Publisher<AccountStat> apply(Optional<HouseLoan> optional) throws Exception {
                                    HouseLoan loan = optional.orNull();
                                    if (loan == null) {
                                        return Flowable.empty();
                                    } else {
                                        Double balance = DataManager.getInstance().getFundAccountService()
                                                .getFundBalance(activity, JZApp.getCurrentUserId(), loan.getFundAccount().getFundId())
                                                .blockingGet();
                                        // The balance from the fund service is passed through
                                        // unchanged and set on the stat.
                                        return buildLoanBills(loan, balance);
                                    }
                                }
                            })
                            .compose(JZApp.workerFThreadChange())
                            .subscribe(new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    onLoanStatLoaded((AccountStat) o);
                                }

                                private void onLoanStatLoaded(AccountStat stat) throws Exception {
                                    // The fund id comes from the stat's own HouseLoan, so each
                                    // result updates its own row whatever order flatMap emits in.
                                    String fundId = stat.getHouseLoan().getFundAccount().getFundId();
                                    collapsibleAdapter.setAccountStat(fundId, stat);
                                    classicalAdapter.updateSummary(fundId, stat);
                                }
                            }));
        }
    }

    /**
     * Counts days until the next loan repayment and attaches the balance; it emits one stat per
     * subscription. A null loan gives an empty stream.
     */
    private Flowable<AccountStat> buildLoanBills(final HouseLoan loan, final Double balance) {
        if (loan == null) {
            return Flowable.empty();
        } else {
            final Context appCtx = context.getApplicationContext();
            Flowable<AccountStat> result = Flowable.create(new FlowableOnSubscribe<AccountStat>() {
                @Override
                public void subscribe(FlowableEmitter<AccountStat> emitter) throws Exception {
                    AccountStat stat = new AccountStat(loan);
                    Calendar calendar = DateUtils.getTodayCalendar();
                    Date today = calendar.getTime();
                    int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int repayDay = loan.getRepaymentdate();
                    // Before the repay day, the target is this month's repay day. For example,
                    // today the 10th and repayDay 15 counts days to the 15th.
                    if (todayDay < repayDay) {
                        calendar.set(Calendar.DAY_OF_MONTH, repayDay);
                        stat.setRepayDays(DateUtils.daysBetween(today, calendar.getTime()));
                    } else {
                        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        // On or after the repay day, the target is next month's repay day,
                        // computed as days left in this month plus repayDay. For example, the 20th
                        // of a 30-day month with repayDay 15 gives 30 - 20 + 15 = 25, and today
                        // equal to the repay day in a 31-day month gives 31.
                        stat.setRepayDays(maxDay - todayDay + repayDay);
                    }
                    stat.setBalance(balance);
                    emitter.onNext(stat);
                    emitter.onComplete();
                }
            }, BackpressureStrategy.BUFFER);
            return result;
        }
    }

    /**
     * Queries an AntCashNow record for every account in the list, not a kind-filtered subset, and
     * builds a days-to-repay stat for those that have one.
     */
    private void refreshAntCash(List<CategoryItem> categoryItems) {
        addDisposable(Flowable.fromIterable(categoryItems)
                .flatMap(new Function<CategoryItem, org.reactivestreams.Publisher<Optional<AntCashNow>>>() {
                    @Override
                    public org.reactivestreams.Publisher<Optional<AntCashNow>> apply(CategoryItem categoryItem) throws Exception {
                        // Each lookup becomes a Flowable, so accounts without a record still emit
                        // an empty Optional, which the consumer ignores.
                        return DataManager.getInstance().getAntCashNowService()
                                .getAntCashNowByFundId(getContext(), categoryItem.getName())
                                .toFlowable();
                    }
                })
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAntCashLoaded((Optional<AntCashNow>) o);
                    }

                    private void onAntCashLoaded(Optional<AntCashNow> container) throws Exception {
                        AntCashNow antCash = container.orNull();
                        if (antCash != null) {
                            AccountStat stat = new AccountStat();
                            stat.setAntCashNow(antCash);
                            int repayDay = antCash.getRepayDate();
                            Calendar cal = DateUtils.getTodayCalendar();
                            // Targets this month's repay day, or next month's once today is past
                            // it. For example, today the 20th with repayDay 10 targets the 10th of
                            // next month; on the repay day itself the target stays today.
                            cal.set(Calendar.DAY_OF_MONTH, repayDay);

                            Calendar today = DateUtils.getTodayCalendar();
                            int day = today.get(Calendar.DAY_OF_MONTH);
                            if (day > repayDay) {
                                cal.add(Calendar.MONTH, 1);
                            }
                            int daysDiff = DateUtils.daysBetween(today.getTime(), cal.getTime());
                            stat.setRepayDays(daysDiff);
                            // Pushed into both adapters so the value survives a later switch
                            // between list styles.
                            collapsibleAdapter.setAccountStat(antCash.getFundAccount().getFundId(), stat);
                            classicalAdapter.updateSummary(antCash.getFundAccount().getFundId(), stat);
                        }
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_transform://转账
                EventTracker.onEvent(getContext(), "fund_transform",
                        "资金-转账");
                startActivity(new Intent(getContext(), AddFundTransferActivity.class));//添加转账
                break;
            case R.id.money_on_off://是否显示余额
                // The flip is persisted through saveUserExtra, whose success path calls
                // refreshSummary to redraw amounts or asterisks; the adapters are updated right
                // away.
                eyeOpen = !eyeOpen;
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                userExtra.setFundEyeOpen(eyeOpen);
                saveUserExtra(userExtra);
                collapsibleAdapter.setAmountVisible(eyeOpen);
                classicalAdapter.setBalanceVisible(eyeOpen);
                break;
            // Tapping the amount or the arrow opens the same account-selection popup.
            case R.id.head_money://统计弹窗 选择资金账户
            case R.id.ic_arrow://统计弹窗 选择资金账户
                showStatisticsPopup();
                break;
            case R.id.add_account://添加资金账户
                startActivity(new Intent(getContext(), FundAccountTypeActivity.class));
                EventTracker.onEvent(JZApp.getAppContext(), "add_fund_account",
                        "添加账户");
                break;
            case R.id.btn_fund_state://资金状态弹窗
                // Setting the flag keeps the dot hidden from now on, matching the read in
                // initContentView.
                UserPrefs.putBoolean(getActivity(), "", true);
                View ivDot = ViewFinder.find(rootView, R.id.fund_style_dot);
                ivDot.setVisibility(View.GONE);
                showStyleDialog();
                break;
            // The number passed is the new mode: -1 closes without saving, 0 collapses, 1 expands
            // and 2 selects the classical list.
            case R.id.close:
                animateStyleDialogClose(-1);
                break;
            case R.id.btn_collspse:
                animateStyleDialogClose(0);
                break;
            case R.id.btn_expend:
                animateStyleDialogClose(1);
                break;
            case R.id.btn_classical:
                animateStyleDialogClose(2);
                break;
            case R.id.fund_form://汇总图标
                EventTracker.onEvent(getContext(), "fund_analyse",
                        "点击资金分析图");
                startActivity(new Intent(getContext(), FundAnalyseActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Stores the mode on the in-memory UserExtra at once and then persists it. Only after a write
     * that reports at least one row does it update the style icon and call refreshListLayout to
     * swap adapters.
     */
    private void saveFundExpend(int fundExpend) {
        final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundExpend(fundExpend);
        addDisposable(DataManager.getInstance()
                .getUserExtraService()
                .updateUserExtra(getContext(), userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onExpendSaved((Integer) o);
                    }

                    private void onExpendSaved(Integer integer) throws Exception {
                        if (integer > 0) {
                            final JZImageView btnFundState = (JZImageView)
                                    ViewFinder.find(rootView, R.id.btn_fund_state);
                            int fundExpend = userExtra.getFundExpend();
                            // The mode is re-read from the UserExtra: 0 shows the collapse icon, 1
                            // the expand icon and any other value the classical icon.
                            btnFundState.setImageResource(fundExpend == 0 ?
                                    R.drawable.ic_fund_collaspse : fundExpend == 1 ? R.drawable.ic_fund_expend : R.drawable.ic_fund_classical);
                            refreshListLayout();
                        }
                    }
                }));
    }

    /**
     * Drops a popup under the arrow that lists accounts with checkmarks. Selection changes are
     * kept in SelectFundAccountAdapter and applied to the filters and UserExtra only when the
     * popup is dismissed.
     */
    private void showStatisticsPopup() {
        EventTracker.onEvent(getContext(), "fund_statistics", "资金-统计资金");
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_fund_sel_window,
                null);
        ListView benchListView = (ListView) contentView.findViewById(R.id.fund_list);
        final LinearLayout selAll = (LinearLayout) contentView.findViewById(R.id.sel_all);
        final ImageView ivSelAll = (ImageView) contentView.findViewById(R.id.ic_sel_all);

        // A 37dp arrow offset and a 10dp corner radius are passed to ArrowBackgroundDrawable for
        // the popup's background shape.
        int arrowOffset = AppUtils.dpToPx(getContext(), 37.0f);
        int radius = AppUtils.dpToPx(getContext(), 10.0f);
        contentView.setBackgroundDrawable(new ArrowBackgroundDrawable(getContext(), arrowOffset, radius));
        final PopupWindow popupWindow = new PopupWindow(contentView);
        popupWindow.setWidth(AppUtils.dpToPx(getContext(), 260.0f));
        popupWindow.setHeight(AppUtils.dpToPx(getContext(), 295.0f));
        // Focusable plus outside-touchable with a transparent background drawable lets taps
        // outside close the popup, which always runs the dismiss listener below.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final JZImageView ivArrow = (JZImageView) ViewFinder.find(rootView, R.id.ic_arrow);
        popupWindow.showAsDropDown(ivArrow);
        // Paired with setWindowAlpha(1.0f) in the dismiss listener; the arrow icon flips to point
        // up until then.
        setWindowAlpha(0.4f);
        ivArrow.setImageResource(R.drawable.ic_triangle_up);

        final SelectFundAccountAdapter selectFundAccountAdapter = new SelectFundAccountAdapter(getContext());
        benchListView.setAdapter(selectFundAccountAdapter);
        // In mode 2 the list offers every account from the classical adapter; otherwise it offers
        // only the collapsible adapter's visible accounts.
        int expend = JZApp.getCurrentUser().getUserExtra().getFundExpend();
        if (expend == 2) {
            selectFundAccountAdapter.addItems(classicalAdapter.getAccounts(), false);//不分组
        } else {
            selectFundAccountAdapter.addItems(collapsibleAdapter.getVisibleAccounts(), false);
        }
        selectFundAccountAdapter.syncSelection();

        // The select-all icon starts in the state that matches the synced selection.
        if (selectFundAccountAdapter.isAllSelected()) {
            ivSelAll.setImageResource(R.drawable.ic_book_edit_sel);
        } else {
            ivSelAll.setImageResource(R.drawable.ic_book_edit_nol);
        }

        // Select-all acts as a toggle: if everything is already selected it clears the selection,
        // otherwise it selects all, and the icon follows.
        selAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectFundAccountAdapter.isAllSelected()) {
                    selectFundAccountAdapter.clearSelection();
                    ivSelAll.setImageResource(R.drawable.ic_book_edit_nol);
                } else {
                    selectFundAccountAdapter.selectAll();
                    ivSelAll.setImageResource(R.drawable.ic_book_edit_sel);
                }
            }
        });
        benchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An item's visible flag is used as its selected state, so a tap flips it; the
                // select-all icon is then re-checked.
                CategoryItem categoryItem = (CategoryItem) selectFundAccountAdapter.getItems().get(position);
                if (categoryItem.isVisible()) {
                    selectFundAccountAdapter.deselectItem(categoryItem);
                } else {
                    selectFundAccountAdapter.selectItem(categoryItem);
                }
                if (selectFundAccountAdapter.isAllSelected()) {
                    ivSelAll.setImageResource(R.drawable.ic_book_edit_sel);
                } else {
                    ivSelAll.setImageResource(R.drawable.ic_book_edit_nol);
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                // Collapses the app bar and applies the new selection to the collapsible adapter
                // before the id string is built.
                appBar.setExpanded(false, true);
                collapsibleAdapter.updateFilterFromSelection();

                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                String fundIds;
                // Full selection is stored as "all". Otherwise the selected names are joined with
                // commas, for example names a, b, c give "a,b,c", and the same list filters the
                // classical adapter.
                if (selectFundAccountAdapter.isAllSelected()) {
                    classicalAdapter.filterByIds(null, false);
                    fundIds = "all";
                } else {
                    final StringBuilder data = new StringBuilder();
                    final List<CategoryItem> allSels = selectFundAccountAdapter.getSelectedItems();
                    final int num = allSels.size();
                    for (int i = 0; i < num; i++) {
                        data.append(allSels.get(i).getName());
                        if (i != num - 1) {
                            data.append(",");
                        }
                    }
                    fundIds = data.toString();
                    classicalAdapter.filterByIds(fundIds.split(","), true);
                }

                // TextUtils.equals tolerates null, and the UserExtra is written only when the
                // stored filter string actually changed.
                if (!TextUtils.equals(fundIds, userExtra.getFundIds())) {
                    userExtra.setFundIds(fundIds);
                    saveUserExtra(userExtra);
                }

                setWindowAlpha(1.0f);
                ivArrow.setImageResource(R.drawable.ic_triangle_down);
            }
        });
    }

    /**
     * Persists the given UserExtra. A write reporting at least one row triggers refreshSummary;
     * failures are only logged and leave the on-screen state unchanged.
     */
    private void saveUserExtra(final UserExtra userExtra) {
        addDisposable(DataManager.getInstance()
                .getUserExtraService()
                .updateUserExtra(getContext(), userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaved((Integer) o);
                    }

                    private void onSaved(Integer rowCount) throws Exception {
                        if (rowCount > 0) {
                            refreshSummary();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        onSaveError((Throwable) throwable);
                    }

                    private void onSaveError(Throwable throwable) throws Exception {
                        logger.d("updateUserExtra failed->", throwable);
                    }
                }));
    }

    /**
     * Recolours the header and redraws the totals from the classical adapter's visible accounts.
     * Deletable accounts count as assets and the rest as debts, shown as an absolute value. For
     * example, visible amounts 500 (deletable) and -200 give total 300, assets 500 and debts 200.
     */
    private void refreshSummary() {
        final ImageView imgCloseSwitch = (ImageView) ViewFinder.find(rootView, R.id.money_on_off);
        final TextView money = (TextView) rootView.findViewById(R.id.head_money);
        final JZImageView ivArrow = (JZImageView) ViewFinder.find(rootView, R.id.ic_arrow);
        final TextView allMean = (TextView) rootView.findViewById(R.id.tv_means_money);
        final TextView allDebts = (TextView) rootView.findViewById(R.id.tv_debt_money);
        final TextView tvFundType = (TextView) ViewFinder.find(rootView, R.id.tv_fund_type);

        int color;
        com.skin.core.SkinResources res = com.skin.core.SkinManager.getInstance().getResourceManager();
        // The same no-divider check picks both the text colour here and the label wording at the
        // end.
        boolean flag = classicalAdapter.hasNoDivider();
        if (flag) {//全部
            color = res.getColor("skin_color_text_primary");
            if (color == -1) {
                color = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.skin_color_text_primary);
            }
        } else {
            color = res.getColor("skin_color_text_third");
            if (color == -1) {
                color = android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.skin_color_text_third);
            }
        }

        money.setTextColor(color);
        ivArrow.setImageColor(color);

        if (eyeOpen) {
            //计算资金总额
            double allMoney = 0;
            double allMan = 0;
            double allEd = 0;
            for (CategoryItem item : classicalAdapter.getVisibleAccounts()) {
                if (item != null) {
                    allMoney += item.getAmount();
                    if (item.isDeletable()) {
                        allMan = allMan + item.getAmount();
                    } else {
                        allEd = allEd + item.getAmount();
                    }
                }
            }

            // Stored for the collapsed-bar title; it is not updated while balances are hidden, so
            // the title keeps the last shown total.
            totalMoney = allMoney;
            money.setText(AppUtils.formatMoneyGrouped(allMoney));
            allMean.setText(AppUtils.formatMoneyGrouped(allMan));
            allDebts.setText(AppUtils.formatMoneyGrouped(Math.abs(allEd)));

            imgCloseSwitch.setImageResource(R.drawable.ic_eye_open);
        } else {
            imgCloseSwitch.setImageResource(R.drawable.ic_eye_close);
            money.setText("******");
            allMean.setText("******");
            allDebts.setText("******");
        }
        // The count is taken whether or not balances are hidden, so the label always reflects the
        // current filter.
        int size = classicalAdapter.getVisibleAccounts().size();
        if (flag) {
            fundTypeText = "全部账户" + "(" + size + ")";
        } else {
            fundTypeText = size + "个账户";
        }
        tvFundType.setText(fundTypeText);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showGuideIfNeeded();
        }
    }

    /**
     * Runs only once the view exists. For unregistered users, a stored first-in flag shows the
     * full-screen guide once and then clears it. The intro tip is posted to the root view's queue
     * so it runs after the current pass, for registered users as well.
     */
    public void showGuideIfNeeded() {
        if (this.rootView != null) {
            if (!JZApp.getCurrentUser().isUserRegistered()) {
                boolean f = UserPrefs.getBoolean(getActivity(), "mIsFirstIn_1.3");
                if (f) {
                    final Dialog dialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
                    dialog.setContentView(R.layout.guide_fund);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    // The flag is cleared as soon as the guide is shown, not when it is dismissed,
                    // so it appears at most once.
                    UserPrefs.putBoolean(getActivity(), "mIsFirstIn_1.3", false);
                    View guide = dialog.findViewById(R.id.fund_guide);
                    guide.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    showIntroTip();
                }
            });
        }
    }

    /**
     * The flag is cleared only when the tip is dismissed, so the tip returns on the next
     * visibility until the user closes it.
     */
    private void showIntroTip() {
        final boolean showIntro = UserPrefs.getBoolean(getActivity(), "intro_fund_analyse");
        if (showIntro) {
            View anchor = ViewFinder.find(rootView, R.id.fund_form);
            CardServiceTipPopup tipPopup = new CardServiceTipPopup(getContext(),
                    "资产分析走势图在这里哦", 0);
            PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    UserPrefs.putBoolean(getActivity(), "intro_fund_analyse", false);
                }
            };
            // The tip is anchored to the analysis icon with a 2dp leftward x offset.
            tipPopup.showTip(anchor, -AppUtils.dpToPx(getContext(), 2.0f), 0, 5).setOnDismissListener(onDismissListener);
        }
    }

    /**
     * On the first call, builds the full-screen dialog and wires its buttons to onClick. On later
     * calls, resets the content to hidden, rotated 135 degrees, with the close button fully
     * transparent, so each show replays the same entrance animation.
     */
    private void showStyleDialog() {
        if (styleDialog == null) {
            styleDialog = new Dialog(getActivity(), R.style.dialog_fullscreen_transparent);
            styleDialog.setContentView(R.layout.dialog_fund_style);
            android.view.Window window = styleDialog.getWindow();
            android.view.WindowManager.LayoutParams params = window.getAttributes();
            // -1 is WindowManager.LayoutParams.MATCH_PARENT, so the dialog window fills the screen
            // in both directions.
            params.width = -1;
            params.height = -1;
            window.setAttributes(params);
            // Outside taps do not close the dialog; it closes only through the close or style
            // buttons, which run animateStyleDialogClose.
            styleDialog.setCanceledOnTouchOutside(false);
            final View contentView = styleDialog.findViewById(R.id.rl_content);
            final View closeView = styleDialog.findViewById(R.id.close);
            final View iv1 = styleDialog.findViewById(R.id.iv1);
            final View iv2 = styleDialog.findViewById(R.id.iv2);
            final View iv3 = styleDialog.findViewById(R.id.iv3);
            styleDialog.findViewById(R.id.btn_classical).setOnClickListener(this);
            styleDialog.findViewById(R.id.btn_expend).setOnClickListener(this);
            styleDialog.findViewById(R.id.btn_collspse).setOnClickListener(this);
            closeView.setOnClickListener(this);
            styleDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // A 150ms delay after the dialog shows lets the content view have a size
                    // before its width and height are used for the pivot.
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setVisibility(View.VISIBLE);

                            int radius = AppUtils.dpToPx(getActivity(), 30.0f);
                            // The pivot sits 30dp in from the bottom-right corner, so the panel
                            // swings around that point as it rotates back to 0.
                            contentView.setPivotX(contentView.getWidth() - radius);
                            contentView.setPivotY(contentView.getHeight() - radius);
                            ViewCompat.animate(contentView).rotation(0.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500L).start();
                            ViewCompat.animate(closeView).alpha(1.0f).setInterpolator(new AccelerateInterpolator()).setDuration(800L).start();
                            // CycleInterpolator(1.5f) with a 4-pixel offset makes each icon bob up
                            // and down one and a half times, starting 300ms after the rotation
                            // begins.
                            ViewCompat.animate(iv1).translationYBy(4.0f).setInterpolator(new CycleInterpolator(1.5f)).setDuration(600L).setStartDelay(300L).start();
                            ViewCompat.animate(iv2).translationYBy(4.0f).setInterpolator(new CycleInterpolator(1.5f)).setDuration(600L).setStartDelay(300L).start();
                            ViewCompat.animate(iv3).translationYBy(4.0f).setInterpolator(new CycleInterpolator(1.5f)).setDuration(600L).setStartDelay(300L).start();
                        }
                    }, 150);
                }
            });
        } else {
            final View contentView = styleDialog.findViewById(R.id.rl_content);
            final View closeView = styleDialog.findViewById(R.id.close);
            contentView.setVisibility(View.GONE);
            contentView.setRotation(135);
            closeView.setAlpha(0);
        }
        styleDialog.show();
    }

    /**
     * Rotates the panel to -225 degrees and fades the close button over 600ms. When the fade ends,
     * the dialog is dismissed and the chosen mode is saved unless it is -1. The showing check
     * stops a second tap from starting another close.
     */
    private void animateStyleDialogClose(final int expend) {
        if (styleDialog != null && styleDialog.isShowing()) {
            final View contentView = styleDialog.findViewById(R.id.rl_content);
            final View closeView = styleDialog.findViewById(R.id.close);
            ViewCompat.animate(contentView).rotation(-225.0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(600L).start();
            final ViewPropertyAnimatorCompat adg = ViewCompat.animate(closeView).alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setDuration(600L);
            adg.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    // The listener stays attached to the close view's animator, so it is cleared
                    // here; otherwise the next animation on closeView, such as the fade-in on the
                    // next show, would dismiss and save again.
                    adg.setListener((ViewPropertyAnimatorListener) null);
                    if (styleDialog != null) {
                        styleDialog.dismiss();
                    }
                    if (expend != -1) {
                        saveFundExpend(expend);
                    }
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            });
            adg.start();
        }
    }
}
