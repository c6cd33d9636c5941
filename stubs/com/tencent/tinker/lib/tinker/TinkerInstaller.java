// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.lib.service.PatchResult;

/** Runs a downloaded patch through the installed patcher and reports to the result service. */
public class TinkerInstaller {
    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        Tinker tinker = Tinker.get();
        if (tinker == null || tinker.patcher == null) {
            return;
        }
        long start = System.currentTimeMillis();
        PatchResult result = new PatchResult();
        result.rawPatchFilePath = patchLocation;
        // Runs on the caller's thread; Tinker patches in a separate service process.
        result.isSuccess = tinker.patcher.tryPatch(context, patchLocation);
        result.costTime = System.currentTimeMillis() - start;
        if (tinker.resultService != null) {
            AbstractResultService.runResultService(context, result, tinker.resultService);
        }
    }
}
