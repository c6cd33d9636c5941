package com.lormevio.accounting;

/**
 * Build metadata held in mutable static fields, mirroring the values in BuildConfig.
 */
public class BaseBuildInfo {
    public static String commitHash = "8c1982c";
    public static String buildType = "release";
    public static String flavor = "sqjz";
    public static int versionCode = 155;
    public static String versionName = "4.2.1";
    /** The app's name as the server knows it (the build flavour). */
    public static String appName = flavor;
    /** The distribution channel of this build. */
    public static String channel = "default";
}
