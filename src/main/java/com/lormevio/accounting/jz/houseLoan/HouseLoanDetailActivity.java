/*
 * Shows the detail screen of a house-loan fund account whose id arrives as an intent extra.
 * onCreate styles the toolbar, starts an asynchronous account lookup and subscribes to the app
 * event bus. Only after the account loads does initViews build the two-tab pager (unpaid and paid
 * instalments) and loadLoanData start three queries: loan terms for the info panel, a chained
 * repayments → repaid money → loan query for the summary and progress, and the account balance.
 * The summary step stores leftPrincipal, leftInterest and a fresh page listener in fields, which
 * the settle button and tab switches then read. Bus events rerun loadLoanData, so those fields
 * always hold the latest completed load.
 */
package com.lormevio.accounting.jz.houseLoan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.RepaymentChangeEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.HouseLoan;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.CustomProgressView;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.ScrollLayout.ScrollableLayout;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own clicks; initViews registers it for five view ids through setClickListeners.
 */
public class HouseLoanDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same list object is shared with the pager adapter, because createFragments clears and
     * refills this list and returns it rather than building a new one.
     */
    private List<HouseRepaymentFragment> fragments = new ArrayList<>();
    private ViewPager viewPager;
    private TextView balanceText;
    private TextView repaymentMoneyText;
    private TextView oweMoneyText;
    private TextView repaymentDayText;
    private TextView repaymentAmountText;
    private TextView interestText;
    private TextView startTimeText;
    private TextView deadlineText;
    private TextView repaymentTypeText;
    private TextView repaymentCountText;
    private TextView principalInterestText;
    private TextView closeAccountButton;
    private ImageView settleIcon;
    private Toolbar toolbar;
    private ImageView editButton;
    private CustomProgressView progressView;

    /**
     * Default ARGB header gradient colors. initViews replaces them with the account's parsed start
     * and end colors.
     */
    private int startColor = 0xff5FAFFD;
    private int endColor = 0xff7BE2FE;

    // outer scroll
    private ScrollableLayout scrollLayout;
    private View arrowContainer;
    private LinearLayout ppMsgLayout;
    /**
     * Whether the detail panel (ppMsgLayout) is open. It starts true, and each arrow tap flips it
     * after updating the views.
     */
    private boolean expanded = true;

    /**
     * Key shared by createIntent, which writes the account id, and loadFundAccount, which reads it
     * back.
     */
    private static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";
    private FundAccount fundAccount;
    private String fundId;

    DataManager dataManager;
    private HouseLoan houseLoan;
    /**
     * Sums of principal and interest over unpaid instalments (status 0). updateSummary resets and
     * recomputes them on each load, and the settle button passes them to the settle screen.
     */
    private double leftPrincipal;
    private double leftInterest;

    private List<HouseLoanRepayment> repayments;
    private Dialog settleDialog;
    /**
     * Set when any repayment record carries isSettle 1. updateSummary only ever assigns true here,
     * and the value decides whether a settled loan shows a cancel-settle button or hides it.
     */
    private boolean hasSettledRecord;
    /**
     * Called by the pager on each page change. It stays null until the first updateSummary, which
     * replaces it with a listener bound to that load's totals.
     */
    private PageSelectListener pageSelectListener;
    /**
     * Holds the repaid amount between the steps of the summary chain, so the final subscriber can
     * pass it to updateSummary together with the repayments.
     */
    private Double repaidTotal;

    /**
     * Builds the only intent form this activity reads: the fund account id under
     * EXTRA_FUND_ACCOUNT_ID.
     */
    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, HouseLoanDetailActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    /**
     * Caches the DataManager singleton. Field initialisation happens before onCreate, so every
     * loader can use it.
     */
    public HouseLoanDetailActivity() {
        dataManager = DataManager.getInstance();
    }

    @Override
    public boolean useImmersiveStatusBar() {
        // Immersive mode also requires API level above KITKAT (19), because the toolbar padding
        // trick below depends on drawing under the status bar.
        return super.useImmersiveStatusBar() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_houseloan_detail);
        // The toolbar must be styled before loading. initViews later sets its title, and the
        // account lookup may finish at any time after this call.
        applyToolbarStyle();
        loadFundAccount(getIntent());
        // Subscribed right away, but the handler ignores every event while fundAccount is still
        // null.
        subscribeEventBus();
    }

    private void applyToolbarStyle() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (useImmersiveStatusBar()) {
            // Pushes toolbar content below the status bar by its height when the layout draws
            // beneath it.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
    }

    /**
     * Looks up the account for the current user. An empty result shows "account does not exist"
     * and closes the screen, and a failed query also closes it. On success, fundId is taken first,
     * then initViews runs before loadLoanData, because the load callbacks write to views that
     * initViews looks up.
     */
    private void loadFundAccount(Intent intent) {
        final String fundAccountId = intent.getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccountById(asContext(), JZApp.getCurrentUserId(), fundAccountId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<FundAccount>>() {
                    @Override
                    public void accept(Optional<FundAccount> dt) throws Exception {
                        fundAccount = dt.orNull();
                        if (fundAccount == null) {
                            showToast("账户不存在");
                            finish();
                        } else {
                            fundId = fundAccount.getFundId();
                            initViews();
                            loadLoanData();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        logger.d("getFundAccountById failed->", t);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    /**
     * Binds all views, colours the header from the account or the active skin, and wires the
     * pager, tabs and scroll container. It runs once per account load, after fundAccount is set.
     */
    private void initViews() {

        scrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
        arrowContainer = findViewById(R.id.arrow_iv_container);
        ppMsgLayout = (LinearLayout) findViewById(R.id.ll_p_msg);
        balanceText = (TextView) findViewById(R.id.tv_house_card_account);
        repaymentMoneyText = (TextView) findViewById(R.id.tv_house_repayment_money);
        oweMoneyText = (TextView) findViewById(R.id.tv_house_owe_money);
        repaymentDayText = (TextView) findViewById(R.id.tv_house_repayment_day);
        repaymentAmountText = (TextView) findViewById(R.id.tv_repayment_money);
        interestText = (TextView) findViewById(R.id.tv_repayment_interest);
        startTimeText = (TextView) findViewById(R.id.tv_start_time);
        deadlineText = (TextView) findViewById(R.id.tv_loan_deadline);
        repaymentTypeText = (TextView) findViewById(R.id.tv_repayment_type);
        repaymentCountText = (TextView) findViewById(R.id.tv_repayment_count);
        progressView = (CustomProgressView) findViewById(R.id.house_progress);
        principalInterestText = (TextView) findViewById(R.id.tv_principal_interest);
        settleIcon = (ImageView) findViewById(R.id.iv_settle);
        closeAccountButton = (TextView) findViewById(R.id.close_account);
        editButton = (ImageView) findViewById(R.id.account_edit);

        toolbar.setTitle("房贷-" + fundAccount.getAccountName());

        // With no skin applied, the header uses a gradient between these two account colors. With
        // a skin, it uses a rounded rectangle in the skin's loan-detail color with radius 30.
        startColor = AppUtils.parseColorSafe(fundAccount.getStartColor());
        endColor = AppUtils.parseColorSafe(fundAccount.getEndColor());
        View dv = findViewById(R.id.ll_title);
        if (!SkinManager.getInstance().isSkinApplied()) {
            dv.setBackgroundDrawable(new GradientBackgroundDrawable(this, startColor, endColor, false));
        } else {
            dv.setBackgroundDrawable(AppUtils.roundRectDrawable(this, R.color.skin_color_bg_loan_detail, 30));
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_house_loan);
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        int selectedColor = resources.getColor("skin_color_text_third");
        int normalColor = resources.getColor("skin_color_text_primary");

        // A skin lookup result of -1 is treated as "not provided", and the color bundled with the
        // app is used instead. For example, -1 for the selected color falls back to
        // R.color.skin_color_text_third.
        selectedColor = ((selectedColor == -1) ? android.support.v4.content.ContextCompat.getColor(this, R.color.skin_color_text_third) : selectedColor);
        normalColor = ((normalColor == -1) ? android.support.v4.content.ContextCompat.getColor(this, R.color.skin_color_text_primary) : normalColor);

        // The unselected text color comes first and the selected one second. The indicator uses
        // the selected color so it matches the active tab label.
        tabLayout.setTabTextColors(normalColor, selectedColor);
        tabLayout.setSelectedTabIndicatorColor(selectedColor);

        viewPager = (ViewPager) findViewById(R.id.vp_house_loan);
        fragments = createFragments();
        viewPager.setAdapter(new HouseLoanPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Points the outer scrollable layout at the visible fragment, so nested scrolling
                // drives that page's list, and then forwards the position to the current summary
                // listener.
                scrollLayout.getHelper().setCurrentScrollableContainer(fragments.get(position));
                if (pageSelectListener != null) {
                    pageSelectListener.onPageChanged(position);
                }
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // onPageSelected does not fire for the initial page, so page 0 is set as the scroll
        // container by hand.
        scrollLayout.getHelper().setCurrentScrollableContainer(fragments.get(0));

        setClickListeners(R.id.account_edit, R.id.arrow_iv_container, R.id.tv_one__account,
                R.id.close_account, R.id.house_loan_account);
    }

    /**
     * Serves the fragments straight from the shared list, so the page count always equals that
     * list's size (two after createFragments).
     */
    private class HouseLoanPagerAdapter extends FragmentPagerAdapter {

        private List<HouseRepaymentFragment> fragments;

        public HouseLoanPagerAdapter(FragmentManager fm,
                                     List<HouseRepaymentFragment> fragmentList) {
            super(fm);
            this.fragments = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            String title;
            // Page 0 lists unpaid instalments and every other page the paid ones, matching the
            // order in createFragments.
            switch (position) {
                case 0:
                    title = "待还款";
                    break;
                default:
                    title = "已还款";
                    break;
            }
            return title;
        }
    }

    /**
     * Clears the list and adds the unpaid page (flag false) and then the paid page (flag true),
     * both bound to fundId. The order decides which page getPageTitle labels as unpaid.
     */
    private List<HouseRepaymentFragment> createFragments() {
        if (fragments != null) {
            fragments.clear();
        }
        fragments.add(HouseRepaymentFragment.newInstance(fundId, false));
        fragments.add(HouseRepaymentFragment.newInstance(fundId, true));
        return fragments;
    }

    /**
     * Starts three independent subscriptions and registers each through addDisposable. The event
     * handler and cancelSettle call this again, and each call refreshes the info panel, the
     * summary and the balance.
     */
    private void loadLoanData() {
        addDisposable(dataManager.getHouseLoanService().getHouseLoanByFundId(this, fundId)
                .subscribe(new Consumer<Optional<HouseLoan>>() {
                    @Override
                    public void accept(Optional<HouseLoan> dt) throws Exception {
                        // Only this subscription writes the houseLoan field that the settle button
                        // reads. The summary chain below uses its own local copy.
                        houseLoan = dt.orNull();
                        if (houseLoan != null) {
                            bindLoanInfo(houseLoan);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        showToast("读取房贷卡信息失败");
                        new Logger(t.getMessage());
                    }
                }));

        // Runs the queries in sequence with flatMap. The repayments and the repaid money are
        // parked in fields, because each step's output replaces the previous one, and the last
        // step emits only the loan.
        addDisposable(dataManager.getHouseLoanRepaymentService().getRepayments(this, fundId)
                .flatMap(new Function<List<HouseLoanRepayment>, SingleSource<Double>>() {
                    @Override
                    public SingleSource<Double> apply(List<HouseLoanRepayment> dt) throws Exception {
                        repayments = dt;
                        return dataManager.getChargeService().getRepaidMoney(activity, JZApp.getCurrentUserId(), fundId);
                    }
                })
                .flatMap(new Function<Double, SingleSource<Optional<HouseLoan>>>() {
                    @Override
                    public SingleSource<Optional<HouseLoan>> apply(Double dt) throws Exception {
                        repaidTotal = dt;
                        return dataManager.getHouseLoanService().getHouseLoanByFundId(activity, fundId);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<HouseLoan>>() {
                    @Override
                    public void accept(Optional<HouseLoan> dt) throws Exception {
                        // A local variable that shadows the field. The summary uses this copy,
                        // fetched after the repayments, without touching the houseLoan field.
                        HouseLoan houseLoan = dt.orNull();
                        if (houseLoan != null) {
                            // Nothing is updated when no loan exists for the fund, so the summary
                            // views keep their previous text.
                            updateSummary(repaidTotal, repayments, houseLoan);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        logger.d("load loan summary failed->", t);
                    }
                }));

        loadFundBalance();
    }

    /**
     * Fetches the user-wide balance summary, then inside map fetches this fund's own balance with
     * blockingGet. The result array is [summary[0], summary[1], fundBalance], and only index 2
     * reaches the screen.
     */
    private void loadFundBalance() {
        addDisposable(dataManager.getFundAccountService()
                .getBalanceSummary(this, fundAccount.getUserId(), null)
                .map(new Function<double[], double[]>() {
                    @Override
                    public double[] apply(double[] summary) throws Exception {

                        double balance = dataManager.getFundAccountService()
                                .getFundBalance(asContext(), JZApp.getCurrentUserId(), fundAccount.getFundId()).blockingGet();

                        return new double[]{summary[0], summary[1], balance};
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] doubles) throws Exception {
                        balanceText.setText(String.valueOf(AppUtils.formatMoneyGrouped(doubles[2])));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        logger.d("load fund balance failed->", t);
                    }
                }));
    }

    @SuppressLint("DefaultLocale")
    private void updateSummary(Double repaidTotal, final List<HouseLoanRepayment> repayments, final HouseLoan loan) {
        double oweTotal = 0;
        int repaymentCount = 0;
        double principal = 0.00;
        double interestBase = 0.00;

        leftPrincipal = 0.00;
        leftInterest = 0.00;

        for (HouseLoanRepayment r : repayments) {
            // Interest is summed over all instalments whatever their status, so interestText shows
            // the loan's total interest, not what is left.
            interestBase += r.getInterest();

            if (r.getPaymentstatus() == 0) {
                oweTotal += r.getPaymentmoney();

                leftPrincipal += r.getPrincipal();
                leftInterest += r.getInterest();

            } else {
                principal += r.getPrincipal();
                repaymentCount++;
            }

            if (r.getIsSettle() == 1) {
                hasSettledRecord = true;
            }
        }

        // The repaid figure comes from the charge service, not from the instalment rows, so it can
        // differ from the paid principal plus interest.
        repaymentMoneyText.setText(AppUtils.formatMoneyGrouped(repaidTotal));

        // when one side is empty the whole loan amount belongs to the other side
        double principalOwe;
        // Example: a loan of 300000 commercial plus 100000 provident with nothing paid yet gives
        // principal 0 and principalOwe 400000.
        if (principal == 0.00) {
            principal = 0.00;
            principalOwe = loan.getCommercialmoney() + loan.getProvidentmoney();
        } else if (leftPrincipal == 0.00) {
            principal = loan.getCommercialmoney() + loan.getProvidentmoney();
            principalOwe = 0.00;
        } else {
            principalOwe = leftPrincipal;
        }
        // In the mixed case the owed principal is the sum of principal over unpaid instalments
        // (status 0), kept in leftPrincipal; it is the value passed to the settle
        // screen.
        final double finalPrincipalOwe = principalOwe;
        final double finalPrincipal = principal;
        final double finalOweTotal = oweTotal;

        // Rebuilt on each summary so that switching tabs later shows this load's totals. Page 0
        // hides the line for a settled loan, and page 1 hides it when nothing has been repaid.
        pageSelectListener = new PageSelectListener() {
            @Override
            public void onPageChanged(int position) {
                if (position == 0) {
                    if (loan.getIsSettle() == 1) {
                        principalInterestText.setVisibility(View.GONE);
                    } else {
                        principalInterestText.setVisibility(View.VISIBLE);
                    }
                    principalInterestText.setText(String.format("待还%s(本%s+息%s)", AppUtils.formatMoneyGrouped(finalOweTotal),
                            AppUtils.formatMoneyGrouped(finalPrincipalOwe), AppUtils.formatMoneyGrouped(finalOweTotal - finalPrincipalOwe)));
                    EventTracker.track(activity, "mortgage_not_repay", "房贷-待还款");
                } else if (position == 1) {
                    if (repaidTotal == 0.00) {
                        principalInterestText.setVisibility(View.GONE);
                    } else {
                        principalInterestText.setVisibility(View.VISIBLE);
                    }
                    principalInterestText.setText(String.format("已还%s(本%s+息%s)", AppUtils.formatMoneyGrouped(repaidTotal),
                            AppUtils.formatMoneyGrouped(finalPrincipal), AppUtils.formatMoneyGrouped(repaidTotal - finalPrincipal)));
                    EventTracker.track(activity, "mortgage_has_repay", "房贷-已还款");
                }
            }
        };

        // The listener only fires when the page changes, so the text for the page already showing
        // is written here directly, using the same rules.
        if (viewPager.getCurrentItem() == 0) {
            if (loan.getIsSettle() == 1) {
                principalInterestText.setVisibility(View.GONE);
            } else {
                principalInterestText.setVisibility(View.VISIBLE);
            }
            principalInterestText.setText(String.format("待还%s(本%s+息%s)", AppUtils.formatMoneyGrouped(oweTotal),
                    AppUtils.formatMoneyGrouped(principalOwe), AppUtils.formatMoneyGrouped(oweTotal - principalOwe)));
        } else if (viewPager.getCurrentItem() == 1) {
            if (repaidTotal == 0.00) {
                principalInterestText.setVisibility(View.GONE);
            } else {
                principalInterestText.setVisibility(View.VISIBLE);
            }
            principalInterestText.setText(String.format("已还%s(本%s+息%s)", AppUtils.formatMoneyGrouped(repaidTotal),
                    AppUtils.formatMoneyGrouped(principal), AppUtils.formatMoneyGrouped(repaidTotal - principal)));
        }

        oweMoneyText.setText(AppUtils.formatMoneyGrouped(oweTotal));
        interestText.setText(AppUtils.formatMoneyGrouped(interestBase));

        final int finalRepaymentCount = repaymentCount;
        // Posted 100 ms later on the UI handler, then animated. Progress is paid instalments over
        // all instalments, capped at 1. For example, 36 of 360 gives 0.1.
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                float progress = (float) (finalRepaymentCount / ((double) (repayments.size())));
                progressView.setProgress(progress > 1 ? 1 : progress);
                progressView.playAnimation();
            }
        }, 100);

        // Settled loan: show the settle icon, hide editing, and show "paid off". The close button
        // becomes "cancel settle" only if a settled record exists, and is hidden otherwise.
        settleIcon.setVisibility(loan.getIsSettle() == 1 ? View.VISIBLE : View.GONE);
        if (loan.getIsSettle() == 1) {
            if (hasSettledRecord) {
                closeAccountButton.setText("取消结清");
            } else {
                closeAccountButton.setVisibility(View.GONE);
            }
            editButton.setVisibility(View.GONE);

            repaymentCountText.setText("已还清");
        } else {
            // Unsettled loan: the button reads "settle", editing is allowed, and the count reads
            // "paid N instalments".
            closeAccountButton.setText("结清");
            editButton.setVisibility(View.VISIBLE);

            repaymentCountText.setText(String.format("已还%d期", repaymentCount));
        }

        // Repaints the header from fundAccount, which an AccountChangedEvent may have replaced
        // since initViews.
        View dv = findViewById(R.id.ll_title);
        if (!SkinManager.getInstance().isSkinApplied()) {
            dv.setBackgroundDrawable(new GradientBackgroundDrawable(this,
                    AppUtils.parseColorSafe(fundAccount.getStartColor()), AppUtils.parseColorSafe(fundAccount.getEndColor()), false));
        } else {
            dv.setBackgroundDrawable(AppUtils.roundRectDrawable(this, R.color.skin_color_bg_loan_detail, 30));
        }
    }

    @SuppressLint("DefaultLocale")
    private void bindLoanInfo(HouseLoan loan) {
        repaymentDayText.setText(String.format("每月%d日", loan.getRepaymentdate()));

        if (loan.getLoanType() == 1) {
            repaymentAmountText.setText(AppUtils.formatMoneyGrouped(loan.getCommercialmoney()));
        } else if (loan.getLoanType() == 2) {
            repaymentAmountText.setText(String.valueOf(AppUtils.formatMoney(loan.getProvidentmoney())));
        } else {
            double money = loan.getCommercialmoney() + loan.getProvidentmoney();
            repaymentAmountText.setText(String.valueOf(AppUtils.formatMoney(money)));
        }

        // The loan's interest start date, formatted as year.month.day.
        String date = DateUtils.formatDate(loan.getInterestdate(), "yyyy.MM.dd");
        startTimeText.setText(date);

        int loanYear = loan.getLoanyear();
        // The term is shown as years and monthly instalments. For example, 30 years gives
        // "30年/360期".
        deadlineText.setText(String.format("%d年/%d期", loanYear, 12 * loanYear));

        String repayType;
        // Repayment type 1 is labelled equal principal. Every other value is labelled equal
        // instalment.
        if (loan.getRepaymenttype() == 1) {
            repayType = "等额本金";
        } else {
            repayType = "等额本息";
        }
        repaymentTypeText.setText(repayType);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.arrow_iv_container: {

                // Collapsing rotates the arrow to 0° and hides the panel. Expanding rotates it to
                // 180° and shows the panel.
                if (expanded) {
                    arrowContainer.setRotation(0f);
                    ppMsgLayout.setVisibility(View.GONE);
                } else {
                    arrowContainer.setRotation(180f);
                    ppMsgLayout.setVisibility(View.VISIBLE);
                }

                expanded = !expanded;

            }
            break;
            case R.id.account_edit: {
                // Opens the loan editor for this account, passing null as the third argument.
                startActivity(AddHouseLoanActivity.createIntent(this, fundAccount, null));
                EventTracker.track(activity, "mortgage_edit", "房贷-编辑");
            }
            break;
            case R.id.tv_one__account: {
                startActivity(AddRecordActivity.createWithFund(asContext(), fundAccount));
                EventTracker.track(activity, "mortgage_note", "房贷-记一笔");
            }
            break;
            case R.id.close_account: {

                // houseLoan is only set after the loan query returns; until then the tap is
                // ignored.
                if (houseLoan == null) {
                    break;
                }
                // A settled loan asks for confirmation to undo the settlement. Otherwise the
                // settle screen gets the unpaid principal and interest from the most recent
                // updateSummary.
                if (houseLoan.getIsSettle() == 1) {
                    showCancelSettleDialog();
                } else {
                    startActivity(HouseLoanSettleActivity.createIntent(this,
                            leftPrincipal, leftInterest, houseLoan));
                    EventTracker.track(activity, "mortgage_pay_off", "房贷-结清");
                }
            }
            break;
            case R.id.house_loan_account:
                // Opens the charge list for this fund.
                startActivity(HouseLoanChargesActivity.createIntent(asContext(), fundId));
                EventTracker.track(activity, "mortgage_bills", "房贷-房贷卡流水");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. Its confirm action runs
     * cancelSettle, and the isShowing check stops a second tap from showing it twice.
     */
    private void showCancelSettleDialog() {

        if (settleDialog == null) {
            settleDialog = new Dialog(this, R.style.dialog2);
            settleDialog.setContentView(R.layout.dialog_all_text);
            ((TextView) settleDialog.findViewById(R.id.tv_title)).setText("确认要取消结清房贷吗？");
            ((TextView) settleDialog.findViewById(R.id.tv_introduce)).setText("确认取消结清，最后一笔结算金额将被删除哦。同时，系统会按原还款日期正常扣除每月的房贷账单，注意查看奥~");

            settleDialog.findViewById(R.id.tv_cancel_settle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSettle();
                }
            });
        }
        if (!settleDialog.isShowing()) {
            settleDialog.show();
        }
    }

    /**
     * Asks the repayment service to undo the settlement. Only a positive count is handled: toast,
     * close the dialog, reload, then post RepaymentChangeEvent so other screens refresh. A count
     * of 0 leaves the dialog open with no message.
     */
    private void cancelSettle() {

        addDisposable(DataManager.getInstance().getHouseLoanRepaymentService()
                .cancelSettle(this, fundAccount, fundId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer dt) throws Exception {
                        if (dt > 0) {
                            showToast("取消成功");
                            settleDialog.dismiss();
                            loadLoanData();
                            JZApp.getEBus().post(new RepaymentChangeEvent());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        new Logger(t.getMessage());
                    }
                }));
    }

    /**
     * One subscription receives every bus event and dispatches by type. Most types trigger a full
     * loadLoanData, while RefreshEvent only reloads the balance.
     */
    private void subscribeEventBus() {

        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        if (fundAccount != null) {
                            if (object instanceof AccountChangedEvent) {
                                AccountChangedEvent accountChangedEvent = (AccountChangedEvent) object;
                                if (accountChangedEvent.fundAccount != null) {
                                    // changeType 2 closes the screen. Any other type adopts the
                                    // new account, updates the title and reloads, so the header
                                    // colours are repainted from it.
                                    if (accountChangedEvent.changeType == 2) {
                                        finish();
                                    } else {
                                        fundAccount = accountChangedEvent.fundAccount;
                                        setTitle(fundAccount.getAccountName());
                                        loadLoanData();
                                    }
                                } else {
                                    loadLoanData();
                                }
                            } else if (object instanceof DataChangedEvent2) {
                                // Reloads only when the event asks for a refresh.
                                if (((DataChangedEvent2) object).needRefresh) {
                                    loadLoanData();
                                }
                            } else if (object instanceof AccountChangeEvent) {
                                loadLoanData();
                                // After reloading, jumps to page 1 without animation.
                                viewPager.setCurrentItem(1, false);
                            } else if (object instanceof BillChangedEvent) {
                                loadLoanData();
                            } else if (object instanceof ChargeChangeEvent) {
                                loadLoanData();
                            } else if (object instanceof RefreshEvent) {
                                loadFundBalance();
                            }
                        }
                    }
                }));
    }

    /**
     * An outside caller may install a listener, but the next updateSummary replaces it with its
     * own.
     */
    public void setPageSelectListener(PageSelectListener pageSelectListener) {
        this.pageSelectListener = pageSelectListener;
    }

    /**
     * Receives the pager position each time the selected page changes.
     */
    public interface PageSelectListener {
        void onPageChanged(int page);
    }
}
