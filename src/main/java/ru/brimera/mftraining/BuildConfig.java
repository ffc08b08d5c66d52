package ru.brimera.mftraining;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.brimera.mftraining";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.1";
  public static final int VERSION_CODE = 2;
  public static final String UPDATE_ORIGIN = "https://app.vendor.example";
  public static final boolean UPDATE_REQUIRE_CONFIRMATION = false;
}
