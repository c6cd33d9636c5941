// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.patch;

import android.content.Context;

/** The upgrade patcher. This host cannot load patched code, so a patch is never applied. */
public class UpgradePatch extends AbstractPatch {
    @Override
    public boolean tryPatch(Context context, String patchPath) {
        return false;
    }
}
