package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.DataChangedEvent2;
import com.lormevio.accounting.event.LoadFinishedEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shown after login while the first sync of the account runs: it closes with RESULT_OK when the
 * synced data has been merged, or with the sync's message when the sync ends without it.
 */
public class SyncLoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_loading);
        // Events are handled on the main thread, since setResult, finish and toasts must run
        // there.
        addDisposable(JZApp.getEBus().toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (event instanceof DataChangedEvent2 && ((DataChangedEvent2) event).changed) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (event instanceof LoadFinishedEvent && isCurrentUser((LoadFinishedEvent) event)) {
                        LoadFinishedEvent finished = (LoadFinishedEvent) event;
                        if (!TextUtils.isEmpty(finished.desc)) {
                            showToast(finished.desc);
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }));
    }

    /**
     * False when the event carries no user.
     */
    private static boolean isCurrentUser(LoadFinishedEvent event) {
        return event.user != null && TextUtils.equals(event.user.getUserId(), JZApp.getCurrentUserId());
    }

    /**
     * Back does nothing here, so the screen closes only through one of the two events above.
     */
    @Override
    public void onBackPressed() {
        // the first sync of the account is waited for
    }
}
