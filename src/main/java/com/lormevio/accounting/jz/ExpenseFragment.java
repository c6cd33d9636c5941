/*
 * Fragment showing an expense summary: it loads the summary once its view is built and loads it
 * again on every ProjectChangedEvent that arrives from JZApp.getEBus().
 */
package com.lormevio.accounting.jz;

import a.a.f.g;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.event.ProjectChangedEvent;

public class ExpenseFragment extends BaseExpenseFragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // Events of any other type are ignored. Only a project change triggers the reload,
                // passing the same true argument as the first load at the end of onCreateView.
                if (o instanceof ProjectChangedEvent) {
                    loadExpenseSummary(true);
                }
            }
        }));
        loadExpenseSummary(true);
        return rootView;
    }
}
