package ru.obtelin.todobichi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.obtelin.todobichi";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "https://api.example";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1";
}
