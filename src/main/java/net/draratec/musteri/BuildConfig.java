package net.draratec.musteri;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "net.draratec.musteri";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 25;

  public static final String VERSION_NAME = "25";

  public static final String PORTAL_BASE_URL = "https://portal.example";

  public static final String PUSH_REGISTER_SECRET = "PUSH_REGISTER_SECRET_PLACEHOLDER";
}
