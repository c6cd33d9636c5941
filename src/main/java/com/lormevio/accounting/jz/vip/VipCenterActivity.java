/*
 * Shows a membership line chosen from the current user's VIP flag. Taps on two text views go
 * through the single onClick below, which opens either the recharge screen or the purchase record
 * screen.
 */
package com.lormevio.accounting.jz.vip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

/** The VIP center: whether the current user is a member, the way to buy a plan and the purchases. */
public class VipCenterActivity extends BaseActivity implements View.OnClickListener {

    public static Intent newIntent(Context context) {
        return new Intent(context, VipCenterActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This class reads the VIP flag only here in onCreate, so the line does not change while
        // the screen stays open.
        setTitle("会员中心");
        ((TextView) findViewById(R.id.tv_vip_state))
                .setText(JZApp.getCurrentUser().isVipUser() ? "你已是会员" : "你还不是会员");
        setOnClickListeners(new int[]{R.id.tv_open_vip, R.id.tv_vip_record});
    }

    @Override
    public void onClick(View view) {
        // Ids other than the two cases below match nothing and the tap does nothing.
        switch (view.getId()) {
            case R.id.tv_open_vip:
                startActivity(VipRechargeActivity.newIntent(this));
                break;
            case R.id.tv_vip_record:
                startActivity(VipRecordActivity.newIntent(this));
                break;
        }
    }
}
