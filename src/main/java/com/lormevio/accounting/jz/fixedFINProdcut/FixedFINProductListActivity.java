/*
 * Loads the current user's fixed-term products as two lists, status 0 for the running tab and
 * status 1 for the ended tab, and shows them on two pager pages kept in step with the tabs.
 * loadProducts runs both queries together and rebuilds the pager adapter with a mode taken from
 * which lists are empty. It stays on the current page and loads that page's list into the summary.
 * It runs once on create and again on every FixedProductEvent from the event bus. The fund account
 * is looked up from the intent's id alongside, and the add button does nothing until it is known.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedFinProductAdapter;
import com.lormevio.accounting.adapter.FixedFinProductPagerAdapter;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.FinProductCalculator;
import com.lormevio.accounting.util.Optional;

import java.util.List;

import io.reactivex.Single;

/**
 * The user's fixed-term products on two pages, running and ended, each with what its products
 * hold and the interest so far; a product opens its detail, and the add button buys a new one.
 */
public class FixedFINProductListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for the fund id that getStartIntent stores and onCreate reads.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    /**
     * One list adapter, created once and handed to every pager adapter that loadProducts builds,
     * so it outlives each rebuild.
     */
    private FixedFinProductAdapter adapter;
    private ViewPager pager;
    /**
     * Null until the lookup returns, or if no account was found; onClick ignores the add button
     * while it is null.
     */
    private FundAccount fundAccount;
    /**
     * Index 0 holds running products and 1 ended ones, matching the tab and page positions. It is
     * null until the first load finishes, which is why the page listener checks it.
     */
    private List<FixedFinanceProduct>[] products;

    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, FixedFINProductListActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("定期理财");
        adapter = new FixedFinProductAdapter(this);
        pager = findViewById(R.id.product_pager);
        TabLayout tabs = findViewById(R.id.product_tabs);
        tabs.addTab(tabs.newTab().setText("进行中"));
        tabs.addTab(tabs.newTab().setText("已结束"));
        // These two listeners link tabs and pager both ways: swiping moves the tab, and tapping a
        // tab moves the page.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Both pages share one list adapter: the page shown loads its products into it.
                if (products != null) {
                    ((FixedFinProductPagerAdapter) pager.getAdapter()).loadSummary(products[position], position);
                }
            }
        });
        findViewById(R.id.product_add).setOnClickListener(this);
        addDisposable(DataManager.getInstance().getFundAccountService()
                .getFundAccountById(this, JZApp.getCurrentUserId(), getIntent().getStringExtra(EXTRA_FUND_ID))
                .compose(JZApp.<Optional<FundAccount>>workerSThreadChange())
                .subscribe(account -> fundAccount = account.orNull(),
                        throwable -> logger.d("getFundAccountById failed->", throwable)));
        // First load; later loads come only from the event subscription below.
        loadProducts();
        // Any FixedProductEvent, for example after a product is bought, reloads both lists and
        // rebuilds the pager.
        addDisposable(JZApp.getEBus().toObservable(FixedProductEvent.class).subscribe(event -> loadProducts()));
    }

    @SuppressWarnings("unchecked")
    private void loadProducts() {
        FinProductCalculator calculator = DataManager.getInstance().getFixedFinanceProductService();
        String userId = JZApp.getCurrentUserId();
        // zip emits only when both queries have succeeded, giving one array; if either fails the
        // error branch runs and products keeps its previous lists.
        addDisposable(Single.zip(calculator.queryProductsByStatus(this, userId, 0),
                calculator.queryProductsByStatus(this, userId, 1), (running, ended) -> new List[]{running, ended})
                .compose(JZApp.<List[]>workerSThreadChange())
                .subscribe(lists -> {
                    products = lists;
                    // Example: two running products and no ended ones give hasRunning true and
                    // hasEnded false, so mode is 16.
                    boolean hasRunning = !products[0].isEmpty();
                    boolean hasEnded = !products[1].isEmpty();
                    // The pager's modes: 16 only running, 17 only ended, 18 none, other both.
                    int mode = hasRunning ? (hasEnded ? 0 : 16) : (hasEnded ? 17 : 18);
                    // The page is read before the adapter is replaced so a reload keeps the user's
                    // tab. On the ended page, 1 is restored and products[1] is loaded. The page
                    // listener only reacts to selection, so the kept page is loaded directly here.
                    int page = pager.getCurrentItem();
                    FixedFinProductPagerAdapter pagerAdapter = new FixedFinProductPagerAdapter(this, adapter, mode);
                    pager.setAdapter(pagerAdapter);
                    pager.setCurrentItem(page);
                    pagerAdapter.loadSummary(products[page], page);
                }, throwable -> {
                    logger.d("queryProductsByStatus failed->", throwable);
                    // On failure the old pager and lists stay as they were; only a toast reports
                    // it.
                    showToast("读取失败");
                }));
    }

    @Override
    public void onClick(View v) {
        // Opens the buy screen for this account with no product; a tap before the account lookup
        // finishes does nothing.
        if (v.getId() == R.id.product_add && fundAccount != null) {
            startActivity(AddFixedFINProductActivity.newIntent(this, fundAccount, null));
        }
    }
}
