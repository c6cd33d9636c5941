// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.util;

import android.content.Context;

/** Internals of the patch service process. */
public class TinkerServiceInternals {
    /** Patches run in the app's own process here, so there is no separate patch process to end. */
    public static void killTinkerPatchServiceProcess(Context context) {
    }
}
