package org.fenravik.app;

/**
 * Automatic BuildConfig for the Android Gradle plugin.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "org.fenravik.app";
  public static final String DEX_NET = "${dex.net}";
  public static final int VERSION_CODE = 4008;
  public static final String VERSION_NAME = "0.1.0-beta5";
}
