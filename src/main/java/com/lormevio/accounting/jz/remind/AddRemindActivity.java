package com.lormevio.accounting.jz.remind;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * Edits the reminder of a loan, product or reimbursement: its name and whether it is on. The
 * reminder comes back as the result; storing it is up to the screen it belongs to.
 */
public class AddRemindActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The reminder goes back under this same key. RemindListActivity reads the literal
     * "PARAM_REMIND", so renaming the key breaks the result there.
     */
    private static final String EXTRA_REMIND = "PARAM_REMIND";
    private static final String EXTRA_DELETABLE = "PARAM_DELETABLE";
    private static final String EXTRA_TITLE = "PARAM_TITLE";
    private static final String EXTRA_DAY = "PARAM_DAY";
    private static final String EXTRA_FROM = "PARAM_FROM";

    private Remind remind;

    /**
     * {@code day} is the day of month the reminder falls on, or -1 to keep the reminder's own
     * date; {@code from} names the screen that asked.
     */
    public static Intent getStartIntent(Context context, Remind remind, boolean deletable, String title, long day, String from) {
        Intent intent = new Intent(context, AddRemindActivity.class);
        intent.putExtra(EXTRA_REMIND, remind);
        intent.putExtra(EXTRA_DELETABLE, deletable);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DAY, day);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_remind);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // With no reminder there is nothing to edit. The screen closes without setting a result,
        // so the caller gets RESULT_CANCELED.
        remind = getIntent().getParcelableExtra(EXTRA_REMIND);
        if (remind == null) {
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        ((EditText) findViewById(R.id.remind_name)).setText(remind.getName());
        android.support.v7.widget.SwitchCompat state = (android.support.v7.widget.SwitchCompat) findViewById(R.id.remind_state);
        // Only state 1 shows as on.
        state.setChecked(remind.getState() == 1);
        state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch changes the reminder at once, but the reminder only goes back on
                // save. Leaving any other way discards the change.
                remind.setState(isChecked ? 1 : 0);
            }
        });
        findViewById(R.id.remind_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        EditText name = (EditText) findViewById(R.id.remind_name);
        // A blank or all-space name is refused. The stored name is the trimmed text.
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            showToast("请输入提醒名称");
            return;
        }
        remind.setName(name.getText().toString().trim());
        Intent data = new Intent();
        data.putExtra(EXTRA_REMIND, remind);
        setResult(RESULT_OK, data);
        finish();
    }
}
