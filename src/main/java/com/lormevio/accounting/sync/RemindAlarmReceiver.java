/*
 * Handles the remind alarm broadcast by taking the remind id from the fragment of the intent's
 * data URI, logging it, and passing it to AccountRemindService.showRemind; broadcasts with any
 * other action are ignored.
 */
package com.lormevio.accounting.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lormevio.accounting.util.Logger;

public class RemindAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.lormevio.accounting.savemoney.RemindAlarm".equals(action)) {
            Uri uri = intent.getData();
            // A missing URI or fragment gives null, which is logged as an error but still passed
            // to showRemind.
            String remindId = uri == null ? null : uri.getFragment();
            Logger logger = new Logger("RemindAlarmReceiver");
            if (TextUtils.isEmpty(remindId)) {
                logger.error("receive remind null remind id");
            } else {
                logger.debug("receive remind id->" + remindId);
            }
            AccountRemindService.showRemind(context, remindId);
        }
    }
}
