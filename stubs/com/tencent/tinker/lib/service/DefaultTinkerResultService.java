// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.service;

import java.io.File;

/** Default result handling: a successful patch needs a restart to take effect. */
public class DefaultTinkerResultService extends AbstractResultService {
    @Override
    public void onPatchResult(PatchResult result) {
        if (result != null && result.isSuccess) {
            // Tinker's own service also ends the process here when checkIfNeedKill holds.
            deleteRawPatchFile(new File(result.rawPatchFilePath));
        }
    }

    public static void deleteRawPatchFile(File rawFile) {
        if (rawFile != null && rawFile.isFile()) {
            rawFile.delete();
        }
    }

    /** A patch that was applied is not running yet; the process must restart to load it. */
    public boolean checkIfNeedKill(PatchResult result) {
        return result != null && result.isSuccess;
    }
}
