// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;

import com.tencent.tinker.lib.patch.AbstractPatch;
import com.tencent.tinker.lib.service.AbstractResultService;

/** The installed patch manager: which patcher to use and where to report results. */
public class Tinker {
    private static Tinker sInstance;

    final Context context;
    AbstractPatch patcher;
    Class<? extends AbstractResultService> resultService;
    Intent loadResult;

    private Tinker(Context context) {
        this.context = context;
    }

    public static void create(Tinker tinker) {
        if (sInstance != null) {
            throw new IllegalStateException("Tinker instance is already set.");
        }
        sInstance = tinker;
    }

    static Tinker get() {
        return sInstance;
    }

    public void install(Intent intentResult, Class<? extends AbstractResultService> serviceClass, AbstractPatch upgradePatch) {
        this.loadResult = intentResult;
        this.resultService = serviceClass;
        this.patcher = upgradePatch;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Tinker build() {
            return new Tinker(context);
        }
    }
}
