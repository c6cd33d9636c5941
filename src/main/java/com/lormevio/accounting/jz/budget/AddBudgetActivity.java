/*
 * Collects an amount, an optional reminder amount and a period type, builds a Budget for the
 * current user's current book and saves it through the budget service. The period is turned into
 * concrete start and end dates by currentPeriod, counted from today. After a successful save it
 * schedules a delayed sync, posts three bus events so other screens reload and scroll to the new
 * budget, and finishes. A failed save only shows a toast.
 */
package com.lormevio.accounting.jz.budget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountUpdatedEvent;
import com.lormevio.accounting.event.IntStringHolder;
import com.lormevio.accounting.event.ScrollTargetEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import io.reactivex.functions.Consumer;

/**
 * Adds a budget for the current book: for all bill types ("all"), or for the types chosen on the
 * previous screen (their ids, comma separated). The period is a week (type 0), a month (1) or a
 * year (2), starting with the current one. An empty or non-positive amount is refused.
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener {

    private static final String PARAM_BILL_TYPES = "PARAM_BILL_TYPES";

    /**
     * 0 week, 1 month, 2 year; it doubles as the index into periodViews, so their order must
     * match. Month is selected at start.
     */
    private int periodType = 1;
    /**
     * Either the ALL_BILL_TYPE marker or a comma separated id list; it is stored on the budget as
     * it stands.
     */
    private String billTypes;
    private EditText moneyInput;
    private EditText remindInput;
    private TextView[] periodViews;

    /**
     * billTypeIds: the chosen bill type ids; null or empty for a budget over all types.
     */
    public static Intent getStartIntent(Context context, String billTypeIds) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(PARAM_BILL_TYPES, billTypeIds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        billTypes = getIntent().getStringExtra(PARAM_BILL_TYPES);
        if (TextUtils.isEmpty(billTypes)) {
            billTypes = BudgetActivity.ALL_BILL_TYPE;
        }
        // The type count comes from splitting on commas, so "3,7,12" shows 3.
        setTitle(getString(BudgetActivity.ALL_BILL_TYPE.equals(billTypes)
                ? R.string.add_budget_total : R.string.add_budget_classify));
        ((TextView) findViewById(R.id.budget_bill_types)).setText(BudgetActivity.ALL_BILL_TYPE.equals(billTypes)
                ? getString(R.string.add_budget_all_types)
                : getString(R.string.add_budget_type_count, billTypes.split(",").length));
        moneyInput = (EditText) findViewById(R.id.budget_money);
        remindInput = (EditText) findViewById(R.id.budget_remind_money);
        // Order is week, month, year, lining up with the periodType values.
        periodViews = new TextView[]{(TextView) findViewById(R.id.budget_period_week),
                (TextView) findViewById(R.id.budget_period_month),
                (TextView) findViewById(R.id.budget_period_year)};
        for (TextView view : periodViews) {
            view.setOnClickListener(this);
        }
        findViewById(R.id.budget_save).setOnClickListener(this);
        // Paints the default month selection before the user taps anything.
        refreshPeriod();
    }

    private void refreshPeriod() {
        for (int i = 0; i < periodViews.length; i++) {
            periodViews[i].setSelected(i == periodType);
            // The selected view gets one text color and the other two a second one, alongside
            // setSelected for any state-based background.
            periodViews[i].setTextColor(i == periodType ? 0xFFEE4F4F : 0xFF666666);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.budget_period_week) {
            periodType = 0;
            refreshPeriod();
        } else if (id == R.id.budget_period_month) {
            periodType = 1;
            refreshPeriod();
        } else if (id == R.id.budget_period_year) {
            periodType = 2;
            refreshPeriod();
        } else if (id == R.id.budget_save) {
            saveBudget();
        }
    }

    private void saveBudget() {
        double money;
        double remind = 0;
        try {
            // An empty amount throws NumberFormatException here and gets the same empty-amount
            // message; an empty reminder stays 0.
            money = Double.parseDouble(moneyInput.getText().toString().trim());
            String remindText = remindInput.getText().toString().trim();
            if (!TextUtils.isEmpty(remindText)) {
                remind = Double.parseDouble(remindText);
            }
        } catch (NumberFormatException e) {
            showToast(R.string.add_budget_money_empty);
            return;
        }
        // Written as !(money > 0) so that NaN, zero and negatives are all refused.
        if (!(money > 0)) {
            showToast(R.string.add_budget_money_empty);
            return;
        }
        // The reminder must lie between 0 and the budget amount, both included; for example an
        // amount of 500 with a reminder of 600 is refused.
        if (remind < 0 || remind > money) {
            showToast(R.string.add_budget_remind_invalid);
            return;
        }
        User user = JZApp.getCurrentUser();
        Date[] period = currentPeriod(periodType, new Date());
        final Budget budget = new Budget(UUID.randomUUID().toString(), user.getUserId(),
                user.getUserExtra().getCurBooksType().getBooksId());
        budget.setType(periodType);
        budget.setBillType(billTypes);
        budget.setBudgetMoney(money);
        budget.setRemindMoney(remind);
        budget.setHasRemind(0);
        budget.setStartDate(period[0]);
        budget.setEndDate(period[1]);
        addDisposable(DataManager.getInstance().getBudgetService().addBudget(this, budget)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        JZApp.doDelaySync();
                        JZApp.getEBus().post(new AccountUpdatedEvent());
                        // the main screen reloads its budget hint on this one
                        JZApp.getEBus().post(new IntStringHolder(periodType));
                        // The new budget's id lets a listening list scroll to it; finish comes
                        // only after all the posts.
                        JZApp.getEBus().post(new ScrollTargetEvent(budget.getBudgetId()));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("add budget failed", throwable);
                        showToast(R.string.add_budget_failed);
                    }
                }));
    }

    /**
     * The first and last moment of the week (from Monday), month or year that holds the date.
     */
    static Date[] currentPeriod(int type, Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        // Clearing the time fields moves start to midnight of the given day in the default time
        // zone.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // end is cloned only to share the calendar settings; each branch resets its time from the
        // adjusted start.
        Calendar end = (Calendar) start.clone();
        if (type == 0) {
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 is the number of days
            // back to Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
            int offset = (start.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            start.add(Calendar.DAY_OF_MONTH, -offset);
            end.setTime(start.getTime());
            end.add(Calendar.DAY_OF_MONTH, 7);
        } else if (type == 1) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.setTime(start.getTime());
            end.add(Calendar.MONTH, 1);
        } else {
            start.set(Calendar.DAY_OF_YEAR, 1);
            end.setTime(start.getTime());
            end.add(Calendar.YEAR, 1);
        }
        // Stepping back one millisecond makes the end inclusive: a date in March gives March 1
        // 00:00:00.000 to March 31 23:59:59.999, and a week ends on Sunday at 23:59:59.999.
        end.add(Calendar.MILLISECOND, -1);
        return new Date[]{start.getTime(), end.getTime()};
    }
}
