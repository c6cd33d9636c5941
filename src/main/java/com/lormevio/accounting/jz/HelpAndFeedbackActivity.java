/*
 * Menu screen whose two entries open the customer-service chat or the suggestion screen. Both
 * clicks go through the activity's own onClick.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;

import java.util.HashMap;

/**
 * Help and feedback: the customer service chat and the suggestion form.
 */
public class HelpAndFeedbackActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("帮助与反馈");
        // Routes both views' clicks to this activity's onClick.
        setOnClickListeners(new int[]{R.id.tv_contact_service, R.id.tv_suggest});
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_contact_service:
                // The current user's nickname, phone, id and the app name are passed to the
                // customer-service chat.
                User user = JZApp.getCurrentUser();
                HashMap<String, String> clientInfo = new HashMap<>();
                clientInfo.put("name", user.getNickName());
                clientInfo.put("tel", user.getMobileNo());
                clientInfo.put("userId", user.getUserId());
                // The app name is sent with a fixed version string appended.
                clientInfo.put("appName", getString(R.string.app_name) + " 4.2.1");
                AppUtils.openContactService(this, clientInfo);
                break;
            case R.id.tv_suggest:
                startActivity(new Intent(this, SuggestActivity.class));
                break;
        }
    }
}
