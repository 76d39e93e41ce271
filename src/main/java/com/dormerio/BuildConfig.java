package com.dormerio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ir.haamim.namazbehtarkhatam";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "namazbehtarkhatam";
  public static final int VERSION_CODE = 1000;
  public static final String VERSION_NAME = "1.0.0";
}
