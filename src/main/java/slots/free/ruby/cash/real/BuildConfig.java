package slots.free.ruby.cash.real;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "slots.free.ruby.cash.real";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.01.02";
  public static final int VERSION_CODE = 10102;
}
