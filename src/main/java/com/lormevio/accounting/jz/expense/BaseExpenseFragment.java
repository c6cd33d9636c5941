/*
 * Shows the expense list for one state, chosen by the "done" argument (completed or pending
 * reimbursement). onCreate reads that flag and onCreateView inflates the layout, subscribes to the
 * app event bus and starts the first load. loadExpenses chains two service queries: project items
 * first, then charge dates that have no project. Both results are appended into one list, and the
 * AmountRecord summary at the head of each result is added into shared totals. showExpenses then
 * renders either the totals and list or the empty state, and every RefreshEvent repeats the whole
 * load.
 */
package com.lormevio.accounting.jz.expense;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseListAdapter;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.expense.AmountRecord;
import com.lormevio.accounting.data.expense.ExpenseMarker;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseExpenseFragment extends BaseFragment {

	Logger logger = new Logger();

	private static final String ARG_DONE = "param_done";

	protected View rootView;
	/**
	 * Stays false when the fragment has no arguments, so the pending list is shown.
	 */
	private boolean done;

	/**
	 * Stores the flag in the arguments bundle, so it is read again in onCreate after the fragment
	 * is recreated.
	 */
	public static BaseExpenseFragment newInstance(boolean done) {

		BaseExpenseFragment fragment = new BaseExpenseFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_DONE, done);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readArguments();
	}

	private void readArguments() {
		Bundle arg = getArguments();

		if (arg != null) {
			done = arg.getBoolean(ARG_DONE);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.view_expense_list, container, false);
		// Any RefreshEvent, whatever its type, reloads this list, so project saves and deletes on
		// other screens show here. The subscription goes through addDisposable, leaving its
		// disposal to the base fragment.
		addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
			@Override
			public void accept(Object o) throws Exception {

				if (o instanceof RefreshEvent) {
					loadExpenses(done);
				}

			}
		}));
		// Initial load; it runs after rootView is assigned because showExpenses looks up views
		// inside it.
		loadExpenses(done);
		return rootView;
	}

	/**
	 * The parameter shadows the field of the same name; the callers here pass the field.
	 */
	public void loadExpenses(boolean done) {

		DataManager dataManager = DataManager.getInstance();

		// Both callbacks capture flows and totals. The first stage fills them from project items
		// and the second appends the no-project results, so project entries come first in the
		// list. Each call builds fresh containers, so a reload never mixes in older data.
		final List<ExpenseMarker> flows = new ArrayList<>();
		// key "0": expense total, key "1": reimbursement profit/loss
		final Map<String, Double> totals = new HashMap<>();
		final String userId = JZApp.getCurrentUser().getUserId();

		addDisposable(dataManager.getExpenseProjectService().getExpenseProjectItems(getContext(), userId, done).flatMap(new Function<List<ExpenseMarker>, SingleSource<? extends
				List<ExpenseMarker>>>() {
			@Override
			public SingleSource<? extends List<ExpenseMarker>> apply(List<ExpenseMarker> expenseMarkers) throws Exception {

				// Only the head element is checked for a summary, and it stays in the list passed
				// to the adapter as well.
				if (expenseMarkers != null && expenseMarkers.size() > 0 && expenseMarkers.get(0) instanceof
						AmountRecord) {
					totals.put("0", ((AmountRecord) expenseMarkers.get(0)).amount);
					totals.put("1", ((AmountRecord) expenseMarkers.get(0)).balance);
				}

				flows.addAll(expenseMarkers);
				return dataManager.getExpenseChargeService().getNoProjectChargeDates(getContext(), userId, done);
			}
		}).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ExpenseMarker>>() {
			@Override
			public void accept(List<ExpenseMarker> expenseMarkers) throws Exception {

				// The second summary is added onto the first, e.g. amounts 120.5 and 30 with
				// balances 0 and -5 give totals of 150.5 and -5. A missing first summary counts as
				// 0.
				if (expenseMarkers != null && expenseMarkers.size() > 0 && expenseMarkers.get(0) instanceof
						AmountRecord) {
					Double amount = totals.get("0");
					Double balance = totals.get("1");
					totals.put("0", (amount == null ? 0 : amount) + ((AmountRecord) expenseMarkers.get(0)).amount);
					totals.put("1", (balance == null ? 0 : balance) + ((AmountRecord) expenseMarkers.get(0)).balance);
				}

				flows.addAll(expenseMarkers);
				showExpenses(done, totals, flows);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {

				logger.d("load expense flow failed !", throwable);
				// Null totals and flows send showExpenses to its empty-state branch, so a failure
				// looks the same as having no entries.
				showExpenses(done, null, null);
			}
		}));
	}

	private void showExpenses(boolean done, Map<String, Double> totals, List<ExpenseMarker> flows) {

		// The helper text is hidden on every render, including reloads, so it never stays open
		// across a refresh.
		final View helperText = rootView.findViewById(R.id.helper_text);
		helperText.setVisibility(View.GONE);
		if (flows != null && flows.size() > 0) {
			rootView.findViewById(R.id.ll_list).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.empty_list).setVisibility(View.GONE);

			TextView totalText = rootView.findViewById(R.id.tv_expense);
			TextView extraText = rootView.findViewById(R.id.tv_extra);

			// If neither source gave an AmountRecord while the list is non-empty, the totals are
			// unset and count as 0.
			Double expense = totals.get("0") == null ? 0d : totals.get("0");
			Double beneficial = totals.get("1") == null ? 0d : totals.get("1");

			// The completed view adds the profit/loss to the expense total, e.g. 150.5 + (-5)
			// shows 145.5. The pending view shows only the expense amount.
			if (done) {
				totalText.setText("累计领款: " + AppUtils.formatMoneyGrouped(expense + beneficial));
			} else {
				totalText.setText("累计待报销款: " + AppUtils.formatMoneyGrouped(expense));
			}
			// The profit/loss line and its info icon appear only when the balance is non-zero.
			// This also holds when neither query returned a summary.
			extraText.setVisibility(beneficial == 0 ? View.GONE : View.VISIBLE);
			View shuoming = rootView.findViewById(R.id.iv_shuoming);
			shuoming.setVisibility(beneficial == 0 ? View.GONE : View.VISIBLE);
			shuoming.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Tapping the icon toggles the helper text. When shown, it is hidden again
					// after 3 seconds through the app's UI handler.
					if (helperText.getVisibility() == View.GONE) {
						helperText.setVisibility(View.VISIBLE);
						JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								helperText.setVisibility(View.GONE);
							}
						}, 3 * 1000);
					} else {
						helperText.setVisibility(View.GONE);
					}
				}
			});

			if (beneficial != 0) {
				extraText.setText("报销损益: " + AppUtils.formatMoneySignedGrouped(beneficial, true, false));
			}

			// Each render installs a new layout manager and adapter built on the freshly merged
			// list.
			RecyclerView listView = rootView.findViewById(R.id.rv_expense);
			listView.setLayoutManager(new LinearLayoutManager(getContext()));
			ExpenseListAdapter adapter = new ExpenseListAdapter(getContext(), flows, true);
			listView.setAdapter(adapter);
		} else {
			rootView.findViewById(R.id.ll_list).setVisibility(View.GONE);
			rootView.findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
		}
	}
}
