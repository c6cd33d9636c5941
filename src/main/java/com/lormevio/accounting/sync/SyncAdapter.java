package com.lormevio.accounting.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/** The system's sync adapter: a sync the system asks for runs the app's own sync of the current user. */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // The account, extras and authority are ignored. Every system request runs the current
        // user's sync.
        SyncService.startSyncForUser(getContext(), false, null);
    }
}
