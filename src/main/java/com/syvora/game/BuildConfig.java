package com.syvora.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Field from build type: debug
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mengpotang.mistsurvival";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "standard";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "1.8.5a";
}
