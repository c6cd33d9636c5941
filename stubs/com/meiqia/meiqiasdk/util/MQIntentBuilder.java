// Stand-in for the Meiqia customer-service SDK (com.meiqia; proprietary, not served on Maven Central).
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/** Builds the intent that opens the SDK's conversation screen. */
public class MQIntentBuilder {
    public static final String CONVERSATION_ACTIVITY = "com.meiqia.meiqiasdk.activity.MQConversationActivity";

    private final Intent intent;

    public MQIntentBuilder(Context context) {
        intent = new Intent().setClassName(context, CONVERSATION_ACTIVITY);
    }

    public MQIntentBuilder setClientInfo(HashMap<String, String> clientInfo) {
        intent.putExtra("clientInfo", clientInfo);
        return this;
    }

    public MQIntentBuilder setScheduledGroup(String groupId) {
        intent.putExtra("scheduledGroup", groupId);
        return this;
    }

    public Intent build() {
        return intent;
    }
}
