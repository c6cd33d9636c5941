/*
 * Shows every bank record from the bank service in a sectioned list with a search header, and
 * closes once a bank choice is posted on the app event bus. onCreate builds the list before
 * loadBankList so the result can go to an adapter that already exists, then subscribes to the bus.
 * The loaded list reaches the adapter on the thread chosen by JZApp.workerSThreadChange. The side
 * SlideBar scrolls the list by asking the adapter where a section begins. Both subscriptions are
 * registered through addDisposable.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BankListAdapter;
import com.lormevio.accounting.db.BankData;
import com.lormevio.accounting.event.DataHolder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.SlideBar;
import com.lormevio.accounting.ui.recyclerview.SpaceItemDecoration;
import com.lormevio.accounting.util.Logger;

import java.util.List;

public class BankListActivity extends BaseActivity {

    /**
     * Created in initViews and used by the load callback and the slide bar listener, so initViews
     * must run before loadBankList.
     */
    private BankListAdapter adapter;

    /**
     * Kept as a field because the SlideBar listener still scrolls through it after initViews
     * returns.
     */
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        initViews();
        loadBankList();


        subscribeEvents();
    }

    private void initViews() {
        RecyclerView rvList = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        rvList.setLayoutManager(layoutManager);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration();
        itemDecoration.setDividerHeight(1);
        itemDecoration.showTopDivider();
        itemDecoration.showBottomDivider();

        rvList.addItemDecoration(itemDecoration);
        adapter = new BankListAdapter(this);
        rvList.setAdapter(adapter);

        // Inflated with no parent, so the header's root layout_ attributes are not resolved
        // against the RecyclerView.
        View header = LayoutInflater.from(this).inflate(R.layout.head_search_view,null);
        adapter.addHeaderView(header);

        SlideBar slideBar = findViewById(R.id.slide_bar);
        slideBar.setOnTouchAssortListener(new SlideBar.OnAssortTouchListener() {
            @Override
            public void onTouchAssort(String s) {
                // An offset of 0 puts the first row of the touched section at the very top of the
                // list, not merely somewhere in view.
                layoutManager.scrollToPositionWithOffset(adapter.findSectionPosition(s), 0);
            }
        });
    }

    private void loadBankList() {
        addDisposable(DataManager.getInstance().getBankService().getAllBankData(this)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<BankData>>() {
                    @Override
                    public void accept(List<BankData> bankData) throws Exception {
                        loadBanks(bankData);
                    }

                    private void loadBanks(List<BankData> bankData) throws Exception {
                        // A null or empty result leaves the adapter untouched, so whatever it
                        // already shows stays on screen.
                        if (bankData!=null&&bankData.size()>0)
                        adapter.setBankData(bankData);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    private void handleError(Throwable throwable) throws Exception {
                        // Failures are only logged, and the list keeps its previous content.
                        new Logger().d(throwable.getMessage());
                    }
                }));
    }

    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Any DataHolder on the bus closes this screen, whichever screen posted it;
                // BankSearchActivity posts one when a bank is picked.
                if (o instanceof DataHolder) {
                    finish();
                }
            }
        }));

    }
}
