/*
 * Lists one account book's income or expense charges one calendar month at a time, with buttons
 * that step the month back or forward. The calendar field holds the current month set to its first
 * day, shiftMonth moves it and redraws the month title, and loadMonthData turns it into a
 * first-to-last-day range for queryMonthCharges. The same load runs again on BillChangedEvent or
 * DataChangedEvent2. An empty month keeps the screen open and shows an empty view instead.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeFlowAdapter;
import com.lormevio.accounting.event.BillChangedEvent;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Form2BookMonthChargesActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    private static final String EXTRA_ACCOUNT_BOOK = "PARAM_ACCOUNT_BOOK";
    private static final String EXTRA_MONTH = "PARAM_MONTH";
    private static final String EXTRA_IN_OUT_TYPE = "PARAM_IN_OUT_TYPE";

    private ChargeFlowAdapter adapter;
    /**
     * Month cursor shared by shiftMonth and loadMonthData; onCreate sets it to day 1 of the
     * requested month and only shiftMonth moves it afterwards.
     */
    private Calendar calendar = Calendar.getInstance();
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());

    public static Intent createIntent(Context context, String userId, AccountBook book, Date month, int inOutType) {
        Intent intent = new Intent(context, Form2BookMonthChargesActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        // The cast selects the Parcelable overload of putExtra, matching the getParcelableExtra
        // reads below.
        intent.putExtra(EXTRA_ACCOUNT_BOOK, (Parcelable) book);
        intent.putExtra(EXTRA_MONTH, month.getTime());
        intent.putExtra(EXTRA_IN_OUT_TYPE, inOutType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form2_book_month_charge);
        long time = getIntent().getLongExtra(EXTRA_MONTH, System.currentTimeMillis());
        calendar.setTimeInMillis(time);
        // Moving to day 1 before any month arithmetic means adding or subtracting months never
        // clamps a day such as the 31st into a shorter month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        DateUtils.clearTime(calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AccountBook book = getIntent().getParcelableExtra(EXTRA_ACCOUNT_BOOK);
        int type = getIntent().getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        // Type 0 picks the first label and any other value the second.
        setTitle(book.getName() + "-" + (type == 0 ? "收入" : "支出"));

        RecyclerView detailList = (RecyclerView) findViewById(R.id.detail_list);
        detailList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChargeFlowAdapter(this);
        detailList.setAdapter(adapter);
        findViewById(R.id.month_dec).setOnClickListener(this);
        findViewById(R.id.month_add).setOnClickListener(this);
        // Shifting by zero writes the month title and runs the first load through the same path as
        // the two buttons.
        shiftMonth(0);

        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof BillChangedEvent) {
                    loadMonthData();
                } else if (o instanceof DataChangedEvent2) {
                    loadMonthData();
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.month_dec:
                shiftMonth(-1);
                break;

            case R.id.month_add:
                shiftMonth(1);
                break;
        }
    }

    private void shiftMonth(int months) {
        // Calendar.add rolls the year as needed, e.g. one month back from January gives December
        // of the previous year.
        calendar.add(Calendar.MONTH, months);
        TextView title = (TextView) findViewById(R.id.month_title);
        title.setText(monthFormat.format(calendar.getTime()));
        loadMonthData();
    }

    /**
     * Queries the current month's charges.
     */
    private void loadMonthData() {
        Intent intent = getIntent();
        AccountBook book = intent.getParcelableExtra(EXTRA_ACCOUNT_BOOK);
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        int inOutType = intent.getIntExtra(EXTRA_IN_OUT_TYPE, 0);
        // A copy is used so the end-date arithmetic leaves the shared calendar untouched. From the
        // first of a month, adding a month and subtracting a day gives its last day, e.g. March 1
        // to April 1 to March 31, at the same time of day as the start.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendar.getTimeInMillis());
        Date start = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date end = cal.getTime();
        addDisposable(DataManager.getInstance().getBillDataSource().queryMonthCharges(this, userId, book, start, end, inOutType)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> chargeItemData) throws Exception {
                        handleResult(chargeItemData);
                    }

                    public void handleResult(List<ChargeItemData> data) {
                        // An empty month shows the empty view and clears the list rather than
                        // closing the screen.
                        if (data.size() == 0) {
                            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
                            adapter.clearData();
                        } else {
                            findViewById(R.id.empty_list).setVisibility(View.GONE);
                            // Non-empty data hides the empty view, and the adapter's expanded
                            // months are cleared before the list is rebuilt.
                            adapter.clearExpandedMonths();
                            adapter.rebuildData(data, false, true, true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable error) {
                        // Errors are only logged; the list and the empty view keep their previous
                        // state.
                        logger.d("updateMonthData failed!", error);
                    }
                }));
    }
}
