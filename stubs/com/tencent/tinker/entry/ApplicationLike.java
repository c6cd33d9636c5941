// Stand-in for Tencent Tinker (com.tencent.tinker, hot-patch library; not served on Maven Central). Patches are never applied on this host.
package com.tencent.tinker.entry;

import android.app.Application;
import android.content.Intent;

/** The app's delegate, created with its Application and the result of loading patches at start. */
public class ApplicationLike {
    /**
     * This stub has no lifecycle hooks such as onCreate, unlike Tinker's ApplicationLike.
     */
    private final Application application;
    private final Intent tinkerResultIntent;

    public ApplicationLike(Application application, Intent tinkerResultIntent) {
        this.application = application;
        this.tinkerResultIntent = tinkerResultIntent;
    }

    public Application getApplication() {
        return application;
    }

    public Intent getTinkerResultIntent() {
        return tinkerResultIntent;
    }
}
