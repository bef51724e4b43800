package com.dradania.gshockplus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradania.gba400plus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "g4p";
  public static final int VERSION_CODE = 1182312050;
  public static final String VERSION_NAME = "1.0.3(1205A)";
}
