package net.draratec.musteri;

public final class R {
  private R() {}

  public static final class color {
    public static int bus_accent = 0x7f050027;

    public static int bus_background = 0x7f050028;

    public static int bus_primary = 0x7f050029;

    public static int bus_primary_dark = 0x7f05002a;

    public static int bus_primary_light = 0x7f05002b;

    public static int color_background = 0x7f050034;

    public static int color_on_background = 0x7f050035;

    public static int color_on_primary = 0x7f050036;

    public static int color_primary = 0x7f050037;

    public static int color_surface_top = 0x7f050038;

    public static int color_tab_ripple = 0x7f050039;

    public static int color_tab_unselected = 0x7f05003a;

    public static int drawer_item_text = 0x7f050070;

    public static int drawer_surface = 0x7f050071;

    public static int ic_launcher_background = 0x7f050078;

    public static int nav_item_text = 0x7f050307;

    public static int notification_accent = 0x7f050308;

    public static int notification_body = 0x7f05030a;

    public static int notification_card_bg = 0x7f05030b;

    public static int notification_hint = 0x7f05030c;

    public static int notification_meta = 0x7f05030e;

    public static int notification_pane_bg = 0x7f05030f;

    public static int notification_swipe_delete = 0x7f050310;

    public static int notification_title = 0x7f050311;

    public static int toast_background = 0x7f050326;

    public static int toast_text = 0x7f050327;

    private color() {}
  }

  public static final class drawable {
    public static int drawer_header_background = 0x7f070099;

    public static int ic_launcher = 0x7f0700a6;

    public static int ic_launcher_foreground = 0x7f0700a7;

    public static int ic_launcher_foreground_logo = 0x7f0700a8;

    public static int ic_menu_hamburger = 0x7f0700ac;

    public static int ic_nav_bell = 0x7f0700b1;

    public static int ic_nav_car = 0x7f0700b2;

    public static int ic_nav_logout = 0x7f0700b3;

    public static int ic_nav_policy = 0x7f0700b4;

    public static int ic_nav_teklif = 0x7f0700b5;

    public static int ic_nav_user = 0x7f0700b6;

    public static int ic_nav_wallet = 0x7f0700b7;

    public static int ic_notif_borc = 0x7f0700b8;

    public static int ic_notif_default = 0x7f0700b9;

    public static int ic_notif_dogum = 0x7f0700ba;

    public static int ic_notif_kurum = 0x7f0700bb;

    public static int ic_notif_ozel = 0x7f0700bc;

    public static int ic_notif_tesekkur = 0x7f0700bd;

    public static int notification_card_background = 0x7f070102;

    public static int portal_logo = 0x7f070109;

    public static int topbar_background = 0x7f07010d;

    private drawable() {}
  }

  public static final class id {
    public static int clearNotificationsButton = 0x7f080078;

    public static int drawerLayout = 0x7f0800ac;

    public static int mainContent = 0x7f0800fe;

    public static int menuButton = 0x7f080118;

    public static int navDrawerFooter = 0x7f08013b;

    public static int navFooterVersion = 0x7f08013c;

    public static int navHeaderLogo = 0x7f08013d;

    public static int navHeaderName = 0x7f08013e;

    public static int navHeaderSubtitle = 0x7f08013f;

    public static int nav_araclar = 0x7f080140;

    public static int nav_cari = 0x7f080141;

    public static int nav_group_pages = 0x7f080142;

    public static int nav_hatirlatmalar = 0x7f080143;

    public static int nav_kisisel = 0x7f080144;

    public static int nav_logout = 0x7f080145;

    public static int nav_policeler = 0x7f080146;

    public static int nav_tekliflerim = 0x7f080147;

    public static int notificationBody = 0x7f080157;

    public static int notificationTime = 0x7f080158;

    public static int notificationTitle = 0x7f080159;

    public static int notificationsBadge = 0x7f08015d;

    public static int notificationsButton = 0x7f08015e;

    public static int notificationsEmpty = 0x7f08015f;

    public static int notificationsList = 0x7f080160;

    public static int notificationsPane = 0x7f080161;

    public static int pdfCloseButton = 0x7f08017f;

    public static int pdfImage = 0x7f080180;

    public static int pdfNextButton = 0x7f080181;

    public static int pdfPageIndicator = 0x7f080182;

    public static int pdfPrevButton = 0x7f080183;

    public static int pdfProgress = 0x7f080184;

    public static int pdfTitle = 0x7f080185;

    public static int pdfZoomHint = 0x7f080186;

    public static int portalDrawerContainer = 0x7f08018b;

    public static int portalNavView = 0x7f08018c;

    public static int registerButton = 0x7f080195;

    public static int swipeRefresh = 0x7f0801db;

    public static int topBarSubtitle = 0x7f080200;

    public static int topBarTitle = 0x7f080201;

    public static int webView = 0x7f08021e;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int activity_pdf_viewer = 0x7f0b001d;

    public static int item_notification = 0x7f0b0030;

    public static int nav_drawer_footer = 0x7f0b0064;

    public static int nav_header_portal = 0x7f0b0065;

    private layout() {}
  }

  public static final class menu {
    public static int nav_portal = 0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001c;

    public static int app_subtitle = 0x7f11001d;

    public static int app_update_allow_install = 0x7f11001e;

    public static int app_update_already_latest = 0x7f11001f;

    public static int app_update_continue_download = 0x7f110020;

    public static int app_update_download_failed = 0x7f110021;

    public static int app_update_download_in_progress = 0x7f110022;

    public static int app_update_downloading = 0x7f110023;

    public static int app_update_install = 0x7f110024;

    public static int app_update_install_failed = 0x7f110025;

    public static int app_update_install_prompt = 0x7f110026;

    public static int app_update_later = 0x7f110027;

    public static int app_update_low_storage = 0x7f110028;

    public static int app_update_no_network = 0x7f110029;

    public static int app_update_open_settings = 0x7f11002a;

    public static int app_update_pre_install_hint = 0x7f11002b;

    public static int app_update_ready = 0x7f11002c;

    public static int app_update_starting = 0x7f11002d;

    public static int app_update_title = 0x7f11002e;

    public static int app_update_version_check_failed = 0x7f11002f;

    public static int clear_notifications = 0x7f110041;

    public static int gcm_defaultSenderId = 0x7f11005b;

    public static int google_api_key = 0x7f11005c;

    public static int google_app_id = 0x7f11005d;

    public static int google_crash_reporting_api_key = 0x7f11005e;

    public static int google_storage_bucket = 0x7f11005f;

    public static int nav_araclar = 0x7f1100c7;

    public static int nav_brand_bus = 0x7f1100c8;

    public static int nav_cari = 0x7f1100c9;

    public static int nav_hatirlatmalar = 0x7f1100ca;

    public static int nav_header_guest = 0x7f1100cb;

    public static int nav_header_subtitle = 0x7f1100cc;

    public static int nav_kisisel = 0x7f1100cd;

    public static int nav_logout = 0x7f1100ce;

    public static int nav_open_menu = 0x7f1100cf;

    public static int nav_page_araclar = 0x7f1100d0;

    public static int nav_page_cari = 0x7f1100d1;

    public static int nav_page_hatirlatmalar = 0x7f1100d2;

    public static int nav_page_kisisel = 0x7f1100d3;

    public static int nav_page_policeler = 0x7f1100d4;

    public static int nav_page_teklif = 0x7f1100d5;

    public static int nav_page_tekliflerim = 0x7f1100d6;

    public static int nav_policeler = 0x7f1100d7;

    public static int nav_teklif = 0x7f1100d8;

    public static int nav_tekliflerim = 0x7f1100d9;

    public static int nav_version_label = 0x7f1100da;

    public static int no_notifications = 0x7f1100db;

    public static int notification_swipe_delete_label = 0x7f1100dc;

    public static int notification_swipe_hint = 0x7f1100dd;

    public static int notifications_bell = 0x7f1100de;

    public static int notifications_cleared = 0x7f1100df;

    public static int notifications_content_desc = 0x7f1100e0;

    public static int notifications_page_title = 0x7f1100e1;

    public static int pdf_close = 0x7f1100e7;

    public static int pdf_content_desc = 0x7f1100e8;

    public static int pdf_loading = 0x7f1100e9;

    public static int pdf_next = 0x7f1100ea;

    public static int pdf_open_error = 0x7f1100eb;

    public static int pdf_page_indicator = 0x7f1100ec;

    public static int pdf_prev = 0x7f1100ed;

    public static int pdf_viewer_title = 0x7f1100ee;

    public static int pdf_zoom_hint = 0x7f1100ef;

    public static int portal_login = 0x7f1100f0;

    public static int project_id = 0x7f1100f1;

    public static int register_customer = 0x7f1100f2;

    public static int register_customer_short = 0x7f1100f3;

    public static int topbar_subtitle_logged_in = 0x7f1100fb;

    private string() {}
  }

  public static final class style {
    public static int Theme_BusMusteri = 0x7f120221;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f140000;

    public static int network_security_config = 0x7f140001;

    private xml() {}
  }
}
