/*
 * Shows one house loan's repayment entries in a list, either the set queried with flag 1 or with
 * flag 0, depending on the repayment argument. newInstance stores the loan id and that flag in the
 * arguments, and onCreate reads them back. onCreateView builds the list, loads it once and then
 * subscribes to the event bus, so later account or repayment changes trigger a fresh load. The
 * list also serves as the scrollable child of an enclosing ScrollLayout.
 */
package com.lormevio.accounting.jz.houseLoan;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.HouseLoanRepaymentAdapter;
import com.lormevio.accounting.event.RepaymentChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.db.HouseLoanRepayment;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.ScrollLayout;
import com.lormevio.accounting.ui.recyclerview.DividerItemDecoration;

import java.util.List;

public class HouseRepaymentFragment extends BaseFragment implements ScrollLayout.ScrollLayoutListener.ScrollableChild {

    private static final String REPAYMENT_KEY = "PARAM_REPAYMENT";
    private static final String HOUSELOAN_ID_KEY = "PARAM_HOUSELOAN_ID";

    private ImageView emptyImage;
    private RecyclerView recyclerView;
    private HouseLoanRepaymentAdapter adapter;
    private boolean isRepayment;
    private String houseLoanId;

    /**
     * The arguments are kept in the fragment's Bundle so the same values are read back in
     * onCreate.
     */
    public static HouseRepaymentFragment newInstance(String houseLoanId, boolean repayment) {
        HouseRepaymentFragment fragment = new HouseRepaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(REPAYMENT_KEY, repayment);
        bundle.putString(HOUSELOAN_ID_KEY, houseLoanId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    private void readArguments() {
        Bundle bundle = getArguments();
        // Without arguments, isRepayment stays false and houseLoanId stays null.
        if (bundle != null) {
            isRepayment = bundle.getBoolean(REPAYMENT_KEY);
            houseLoanId = bundle.getString(HOUSELOAN_ID_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_house_repayment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_house_repayment);
        emptyImage = (ImageView) view.findViewById(R.id.iv_no_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration();
        dividerItemDecoration.setOrientation(LinearLayoutManager.VERTICAL);
        // Puts dividers between rows but not after the last one.
        dividerItemDecoration.hideLastDivider();
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new HouseLoanRepaymentAdapter(context);
        recyclerView.setAdapter(adapter);
        loadRepayments();
        subscribeEvents();
        return view;
    }

    private void loadRepayments() {
        // The flag passed to the service is 1 for the repayment list and 0 otherwise.
        addDisposable(DataManager.getInstance().getHouseLoanService().getHouseLoanRepayments(context, houseLoanId, isRepayment ? 1 : 0)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<HouseLoanRepayment>>() {
                    @Override
                    public void accept(List<HouseLoanRepayment> houseLoanRepayments) throws Exception {
                        if (houseLoanRepayments == null || houseLoanRepayments.isEmpty()) {
                            // Clears the old rows and notifies the adapter, so a list that becomes
                            // empty after a change stops showing the stale entries.
                            adapter.getData().clear();
                            adapter.notifyDataSetChanged();
                            emptyImage.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            emptyImage.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            // A non-empty result replaces the adapter's data and swaps the empty
                            // image for the list.
                            adapter.setData(houseLoanRepayments);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    new Logger(throwable.getMessage());
                    }
                }));
    }

    private void subscribeEvents() {
        // Every bus event reaches this consumer; only the two change events below cause a reload,
        // and all others are ignored.
        addDisposable(JZApp.getEBus().toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if(o instanceof AccountChangeEvent ){
                            loadRepayments();
                        }else if(o instanceof RepaymentChangeEvent){
                            loadRepayments();
                        }
                    }
                }));
    }

    @Override
    public View getScrollableView() {
        // Gives the ScrollLayout the RecyclerView to track for scrolling.
        return recyclerView;
    }

}
