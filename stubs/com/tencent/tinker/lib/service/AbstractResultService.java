// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/** Receives the PatchResult of a patch run (extra "result_extra") and hands it to onPatchResult. */
public abstract class AbstractResultService extends IntentService {
    public static final String RESULT_EXTRA = "result_extra";

    public AbstractResultService() {
        super("TinkerResultService");
    }

    public static void runResultService(Context context, PatchResult result, Class<? extends AbstractResultService> service) {
        Intent intent = new Intent(context, service);
        intent.putExtra(RESULT_EXTRA, result);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onPatchResult(intent == null ? null : (PatchResult) intent.getSerializableExtra(RESULT_EXTRA));
    }

    public abstract void onPatchResult(PatchResult result);
}
