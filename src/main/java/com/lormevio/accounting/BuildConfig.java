package com.lormevio.accounting;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lormevio.accounting.savemoney";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sqjz";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "4.2.1";
  public static final String unsetValueOne = "未配置";
  public static final String unsetValueTwo = "未配置";
  public static final String unsetValueThree = "未配置";
  public static final String unsetValueFour = "未配置";
  public static final String sdkVersion = "2.5.0";
  public static final String buildCommit = "8c1982c";
  public static final Boolean HIDE_SOCIAL_ENTRIES = true;
  public static final Boolean TEST_BUILD = false;
  public static final Boolean flagTertiary = true;
  public static final Boolean flagQuaternary = false;
  public static final Boolean TRACKING_ENABLED = false;
  public static final boolean debugFlagParsed = Boolean.parseBoolean("false");
}
