/*
 * loadDay runs on creation for today, and again each time a day is picked on the calendar. It asks
 * the charge service for one batch of records of the current book before the next day, and keeps
 * those whose date matches the picked day. It refills the shared items list that the adapter
 * reads, then shows the empty text when nothing matched.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * The calendar of the current book: picking a day lists that day's records (type, memo, amount).
 */
public class DayChargeActivity extends BaseActivity {

    /**
     * Shared with the adapter, and only changed inside the subscriber before notifyDataSetChanged.
     */
    private final List<ChargeItemData> items = new ArrayList<>();
    private ChargeListAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_charge);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.day_charge_title));
        emptyView = (TextView) findViewById(R.id.day_charge_empty);
        ListView listView = (ListView) findViewById(R.id.day_charge_list);
        adapter = new ChargeListAdapter();
        listView.setAdapter(adapter);
        CalendarView calendarView = (CalendarView) findViewById(R.id.day_charge_calendar);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // The calendar starts at the current time and set changes only the date, so the
                // time of day stays. The month from CalendarView is zero-based, as Calendar.set
                // expects.
                Calendar day = Calendar.getInstance();
                day.set(year, month, dayOfMonth);
                loadDay(day.getTime());
            }
        });
        loadDay(new Date());
    }

    private void loadDay(Date day) {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        final String dayText = DateUtils.formatDate(day);
        // One day later; Calendar rolls over month ends, so the last day of a month moves to the
        // 1st of the next.
        Calendar next = Calendar.getInstance();
        next.setTime(day);
        next.add(Calendar.DAY_OF_MONTH, 1);
        // The records of the latest day before the next one; kept only when that is this day.
        addDisposable(DataManager.getInstance().getChargeService()
                .getChargeItems(this, user.getUserId(), next.getTime(), 1, booksId)
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> data) {
                        // The list is cleared only on success; after a failed load the previous
                        // day's records stay on screen.
                        items.clear();
                        for (ChargeItemData item : data) {
                            // Dates are compared as formatted day strings, so records at different
                            // times of the same day all match.
                            if (dayText.equals(DateUtils.formatDate(item.getDate()))) {
                                items.add(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The empty text shows exactly when no record matched the picked day.
                        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("load day charges failed", throwable);
                        showToast(getString(R.string.day_charge_load_failed));
                    }
                }));
    }

    /**
     * Reads the outer items list directly, so it always shows what the last successful load kept.
     */
    private class ChargeListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the id; items have no stable id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is given.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_day_charge_item, parent, false);
            }
            ChargeItemData item = items.get(position);
            ((TextView) view.findViewById(R.id.day_charge_type)).setText(item.getTypeName());
            ((TextView) view.findViewById(R.id.day_charge_memo)).setText(item.getMemo());
            // Bill type 0 is income, anything else is spending.
            String money = AppUtils.formatMoney(item.getMoney());
            ((TextView) view.findViewById(R.id.day_charge_money)).setText(item.getBillType() == 0 ? "+" + money : "-" + money);
            return view;
        }
    }
}
