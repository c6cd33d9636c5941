package com.lormevio.push.util;

import android.content.Context;

/**
 * The client ids the push services (Getui, Xiaomi, Huawei) gave this device, as their receivers
 * stored them; null for a service that has given none.
 */
public class PushUtils {
    /**
     * The file name and keys must match what the push receivers write.
     */
    private static final String PREFS = "lormevio_push";

    public static String getGetuiId(Context context) {
        return read(context, "getui_client_id");
    }

    public static String getXiaomiId(Context context) {
        return read(context, "xiaomi_reg_id");
    }

    public static String getHuaweiId(Context context) {
        return read(context, "huawei_token");
    }

    private static String read(Context context, String key) {
        // Returns null until a receiver has stored an id.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }
}
