/*
 * Base for fragments inside InstallmentRecordActivity that list credit repayment records for the
 * host's account. onCreateView caches the host, builds the list with the subclass's adapter, loads
 * the subclass's record type and reloads on every AccountChangedEvent from the app bus. After each
 * load it shows either the list or the empty view and hands the records to the subclass through
 * onRecordsLoaded.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import java.util.List;

public abstract class BaseInstallmentFragment extends BaseFragment {

    protected RecyclerView recyclerView;
    protected LinearLayout emptyView;
    /**
     * Host activity cached by hasActivity; loadRecords reads the account's fund id from it.
     */
    protected InstallmentRecordActivity recordActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Caches the host activity in recordActivity before anything uses it.
        hasActivity();
        View view = inflater.inflate(R.layout.fragment_installment_record, container, false);
        initViews(view);
        loadRecords();
        // Reloading on account events keeps the list current after an account is saved or deleted
        // elsewhere.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof AccountChangedEvent) {
                            loadRecords();
                        }
                    }
                }));
        return view;
    }

    private void initViews(View view) {
        emptyView = (LinearLayout)view.findViewById(R.id.empty_list);
        recyclerView = (RecyclerView) view.findViewById(R.id.installment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(createAdapter());
    }

    private void loadRecords() {
        // Skips the load when the fragment is detached, for example when an event arrives after
        // the host is gone.
        if (hasActivity()) {
            addDisposable(
                    DataManager.getInstance().getCreditRepaymentService().getRepayments(
                            recordActivity,
                            JZApp.getCurrentUserId(),
                            recordActivity.getAccount().getFundId(),
                            getRecordType()).
                    compose(JZApp.workerSThreadChange()).
                    subscribe(new Consumer<List<CreditRepayment>>() {
                        @Override
                        public void accept(List<CreditRepayment> records) throws Exception {
                            updateViews(records);
                        }

                        public void updateViews(List<CreditRepayment> records) throws Exception {
                            // Null and empty lists both count as no data, and onRecordsLoaded is
                            // still called with them.
                            boolean hasData = records != null && !records.isEmpty();
                            emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
                            recyclerView.setVisibility(hasData ? View.VISIBLE:View.GONE);
                            onRecordsLoaded(records);
                        }
                    }));
        }
    }

    private boolean hasActivity() {
        // Assigns and tests in one step. recordActivity is updated, or set to null, on every call.
        return (recordActivity = (InstallmentRecordActivity) getActivity()) != null;
    }

    protected abstract void onRecordsLoaded(List<CreditRepayment> data);

    /**
     * Passed to the repayment service as the filter for which records this fragment lists.
     */
    protected abstract String getRecordType();

    /**
     * Called once from initViews, so the same adapter instance serves every reload.
     */
    protected abstract RecyclerView.Adapter createAdapter();
}
