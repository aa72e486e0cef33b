package com.brivofen.android.ottplayer;

/**
 * The build's constants (a Gradle build would generate this class). CONFIG_URL and UPDATE_URL are the
 * settings that point the app at its backend: the start and the tests set them to the running server.
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.brivofen.android.ottplayer";
  public static final String FLAVOR = "mediahubFlavor";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";

  /** Where BaseLoginActivity fetches the config document (baseUrl and the rest) from. */
  public static String CONFIG_URL = System.getProperty("ottplayer.configUrl", "http://127.0.0.1:8080/config");
  /** Base URL of the update service that HockeyAppHelper asks. */
  public static String UPDATE_URL = System.getProperty("ottplayer.updateUrl", "http://127.0.0.1:8080/");

  private BuildConfig() {
  }
}
