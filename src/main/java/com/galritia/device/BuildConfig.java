package com.galritia.device;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galritia.device";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "miniNone";
  public static final String FLAVOR_backend = "none";
  public static final String FLAVOR_sdk = "mini";
  public static final boolean MINI_SDK = true;
  public static final String JXPALM_VERSION_NAME = "V2.2.23.1";
}
