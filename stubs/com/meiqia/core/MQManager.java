// Stand-in for the Meiqia customer-service SDK (com.meiqia; proprietary, not served on Maven Central).
package com.meiqia.core;

import android.content.Context;

import com.meiqia.core.bean.MQMessage;

import java.util.HashMap;
import java.util.Map;

/** Keeps the messages received in this process, looked up by id. */
public class MQManager {
    private static MQManager sInstance;
    private final Map<String, MQMessage> messages = new HashMap<>();

    public static synchronized MQManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MQManager();
        }
        return sInstance;
    }

    /** Where the SDK's receiving side files a message before it broadcasts new_msg_received_action. */
    public void saveMessage(MQMessage message) {
        messages.put(String.valueOf(message.getId()), message);
    }

    public MQMessage getMessage(String msgId) {
        return messages.get(msgId);
    }
}
