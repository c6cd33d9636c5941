// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.patch;

import android.content.Context;

/** Applies a patch file; answers whether it was applied. */
public abstract class AbstractPatch {
    public abstract boolean tryPatch(Context context, String patchPath);
}
