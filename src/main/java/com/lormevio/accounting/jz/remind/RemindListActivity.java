/*
 * Lists the current user's reminders that are not marked deleted. Tapping a row, or the add
 * button, opens AddRemindActivity for a result. The editor receives either that reminder or a
 * freshly built default one. Storing happens only when the editor returns RESULT_OK: the reminder
 * is saved, reminder checking is restarted, a delayed sync is scheduled and the list reloads.
 */
package com.lormevio.accounting.jz.remind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RemindListAdapter;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.AccountRemindService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The user's reminders, each with its on/off switch; a reminder is added or edited in the
 * reminder editor and stored when the editor hands it back, then the alarms are set again.
 */
public class RemindListActivity extends BaseActivity {
    /**
     * Matches results in onActivityResult to the editor launches made by edit.
     */
    private static final int REQUEST_REMIND = 1;

    private RemindListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("提醒");
        adapter = new RemindListAdapter(this);
        ListView list = (ListView) findViewById(R.id.remind_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getRemind can return null; a tap on such a position is ignored.
                Remind remind = adapter.getRemind(position);
                if (remind != null) {
                    edit(remind, "编辑提醒");
                }
            }
        });
        // The default reminder is only built here, not stored; it reaches the database only if the
        // editor hands it back.
        findViewById(R.id.remind_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a new bookkeeping reminder (type 1): daily (cycle 0) at 20:00, on
                Calendar at = Calendar.getInstance();
                // Seconds and milliseconds are cleared too, so the start is exactly 20:00:00.000
                // on today's date.
                at.set(Calendar.HOUR_OF_DAY, 20);
                at.set(Calendar.MINUTE, 0);
                at.set(Calendar.SECOND, 0);
                at.set(Calendar.MILLISECOND, 0);
                // A random UUID as the id keeps each added reminder distinct, even if two are
                // given the same name.
                Remind remind = new Remind(UUID.randomUUID().toString());
                remind.setName("记账提醒");
                remind.setType(1);
                remind.setCycle(0);
                remind.setStartDate(at.getTime());
                remind.setState(1);
                remind.setUserId(JZApp.getCurrentUserId());
                edit(remind, "添加提醒");
            }
        });
        loadReminds();
    }

    private void edit(Remind remind, String title) {
        // Passes deletable true and -1 as the day, which keeps the reminder's own date; the caller
        // is identified by this class's name.
        startActivityForResult(AddRemindActivity.getStartIntent(this, remind, true, title, -1L,
                RemindListActivity.class.getName()), REQUEST_REMIND);
    }

    private void loadReminds() {
        addDisposable(DataManager.getInstance().getRemindService().getAllReminds(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<Remind>>workerSThreadChange())
                .subscribe(reminds -> {
                    // getAllReminds can include reminders marked deleted, and these are dropped
                    // here before the adapter sees them.
                    List<Remind> live = new ArrayList<>();
                    for (Remind remind : reminds) {
                        if (!remind.isDeleted()) {
                            live.add(remind);
                        }
                    }
                    adapter.addItems(live, false);
                }, throwable -> logger.d("load reminds failed", throwable)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_REMIND || resultCode != RESULT_OK || data == null) {
            return;
        }
        // "PARAM_REMIND" must stay equal to the key AddRemindActivity writes its result under, or
        // the reminder read here comes back null.
        Remind remind = data.getParcelableExtra("PARAM_REMIND");
        addDisposable(DataManager.getInstance().getRemindService().saveRemind(this, remind)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(count -> {
                    // Uses the application context so the reminder check is not bound to this
                    // activity. It runs before the reload, so the alarms follow the saved state.
                    AccountRemindService.startCheckRemind(getApplicationContext());
                    JZApp.doDelaySync();
                    loadReminds();
                }, throwable -> {
                    logger.d("save remind failed", throwable);
                    showToast("保存失败");
                }));
    }
}
