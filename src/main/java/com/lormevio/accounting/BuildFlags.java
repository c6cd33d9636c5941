/*
 * Exposes the commit hash and two build switches copied from BuildConfig.
 */
package com.lormevio.accounting;

public class BuildFlags {
    public static String commitHash = "8c1982c";
    public static Boolean testBuild = BuildConfig.TEST_BUILD;
    public static Boolean trackingEnabled = BuildConfig.TRACKING_ENABLED;
}
