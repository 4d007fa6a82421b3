package com.solnolor.doyob;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solnolor.doyob";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 132;
  public static final String VERSION_NAME = "PTY-132-VERIPRO";
  public static final boolean TIENE_VPN = true;
}
