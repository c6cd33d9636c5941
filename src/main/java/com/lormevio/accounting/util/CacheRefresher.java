package com.lormevio.accounting.util;

import android.content.Context;

/**
 * Brings the caches of server content up to date after a sync.
 */
public class CacheRefresher {

    /** Fetches the newest messages (when online) into the message cache. */
    public static void refresh(Context context) {
        // Only the message cache is refreshed here.
        MessageCache.getInstance().refreshMessages(context);
    }
}
