package com.renlalio.mybase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorlelor.findlocation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_yingyongbao";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "3.4";
}
