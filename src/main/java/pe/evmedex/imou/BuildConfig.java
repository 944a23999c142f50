package pe.evmedex.imou;

/**
 * Automatic build config for the default build type.
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pe.evmedex.imou";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.0";
  public static final int VERSION_CODE = 17;
}
