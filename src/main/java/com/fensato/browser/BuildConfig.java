package com.fensato.browser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fensato.browser";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.0";
  public static final int VERSION_CODE = 3;
}
