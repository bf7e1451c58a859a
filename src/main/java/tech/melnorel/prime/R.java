package tech.melnorel.prime;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int prime_window_background = 0x7f050056;
  }
  public static final class id {
    private id() {}
    public static int smart_flag = 0x7f0800ba;
    public static int smart_progress = 0x7f0800bb;
    public static int smart_root = 0x7f0800bc;
    public static int smart_text = 0x7f0800bd;
    public static int smart_title = 0x7f0800be;
  }
  public static final class layout {
    private layout() {}
    public static int notification_smart = 0x7f0b0021;
  }
  public static final class string {
    private string() {}
    public static int app_description = 0x7f0e001e;
    public static int app_name = 0x7f0e001f;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0029;
    public static int com_google_firebase_crashlytics_version_control_info = 0x7f0e002a;
    public static int firebase_database_url = 0x7f0e0040;
    public static int gcm_defaultSenderId = 0x7f0e0041;
    public static int google_api_key = 0x7f0e0042;
    public static int google_app_id = 0x7f0e0043;
    public static int google_crash_reporting_api_key = 0x7f0e0044;
    public static int google_storage_bucket = 0x7f0e0045;
    public static int notif_action_connect = 0x7f0e008c;
    public static int notif_action_disconnect = 0x7f0e008d;
    public static int notif_channel_description = 0x7f0e008e;
    public static int notif_channel_name = 0x7f0e008f;
    public static int notif_title_connected = 0x7f0e0090;
    public static int notif_title_idle = 0x7f0e0091;
    public static int project_id = 0x7f0e0092;
  }
  public static final class style {
    private style() {}
    public static int Theme_Prime = 0x7f0f010e;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_adaptive_back = 0x7f0c0001;
    public static int ic_launcher_adaptive_fore = 0x7f0c0002;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_stat_prime = 0x7f070073;
    public static int ic_prime_mark = 0x7f070072;
    public static int notification_smart_bg = 0x7f07007d;
    public static int notification_smart_progress = 0x7f07007e;
    public static int tv_banner = 0x7f070086;
  }
  public static final class raw {
    private raw() {}
    public static int smart_scan = 0x7f0d0005;
    public static int license_bsd_3_clause = 0x7f0d0003;
    public static int license_apache_2_0 = 0x7f0d0002;
    public static int license_mpl_2_0 = 0x7f0d0004;
    public static int tv_welcome = 0x7f0d0006;
  }
}
