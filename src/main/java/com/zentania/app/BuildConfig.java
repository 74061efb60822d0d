package com.zentania.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 10;

  public static final String VERSION_NAME = "1.0.0-beta.9";

  public static final String DEFAULT_SERVER_URL = "https://app.example";

  public static final String SERVER_URL_OVERRIDE = "";

  public static final boolean DEBUG = false;
}
