package com.lormevio.accounting;

/**
 * Runtime toggles seeded from BuildConfig flags; both start false in this build.
 */
public class BuildFlags {
    public static String commitHash = "8c1982c";
    public static Boolean syncEnabled = BuildConfig.flagSecondary;
    public static Boolean trackingEnabled = BuildConfig.flagQuinary;
}
