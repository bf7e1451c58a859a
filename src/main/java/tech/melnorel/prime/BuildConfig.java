package tech.melnorel.prime;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tech.melnorel.prime.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-debug";
  /** Домены подписки; разделитель запятая. */
  public static final String ALLOWED_SUBSCRIPTION_DOMAINS = "sub-primary.example,sub-secondary.example,sub-tertiary.example";
  /** Версия встроенного libv2ray / Xray-core. */
  public static final String CORE_LIB_VERSION = "libv2ray 26.11.9 / Xray-core 26.11.9";
}
