package com.lanvator.POS;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.lanvator.POS";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7400123;
  public static final String VERSION_NAME = "7.4.0.0.123";
}
