package com.sytenia.pokemongo.ares;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytenia.pokemongo.ares";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024011201;
  public static final String VERSION_NAME = "0.297.0";
}
