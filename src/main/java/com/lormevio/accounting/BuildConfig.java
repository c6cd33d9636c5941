package com.lormevio.accounting;

public final class BuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.lormevio.accounting.savemoney";
  public static final String buildType = "release";
  public static final String flavor = "sqjz";
  public static final int versionCode = 155;
  public static final String versionName = "4.2.1";
  public static final String unsetValueOne = "未配置";
  public static final String unsetValueTwo = "未配置";
  public static final String unsetValueThree = "未配置";
  public static final String unsetValueFour = "未配置";
  public static final String sdkVersion = "2.5.0";
  public static final String buildCommit = "8c1982c";
  public static final Boolean flagPrimary = true;
  public static final Boolean flagSecondary = false;
  public static final Boolean flagTertiary = true;
  public static final Boolean flagQuaternary = false;
  public static final Boolean flagQuinary = false;
  public static final boolean debugFlagParsed = Boolean.parseBoolean("false");
}
