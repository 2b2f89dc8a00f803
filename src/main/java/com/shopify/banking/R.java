package com.shopify.banking;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent;

    static {
      colorAccent = 0x7f0600cf;
    }

    private color() {}
  }

  public static final class drawable {
    public static int ic_notification;

    public static int ic_splash_icon;
    public static int
        node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon;
    public static int
        node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask;
    public static int
        node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon;
    public static int
        node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon;
    public static int
        node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon;
    public static int src_app_navigators_components_accountgate_assets_warning;
    public static int src_assets_filledcoin;
    public static int src_screens_home_assets_allcaughtup;
    public static int src_screens_onboarding_steps_businesstypeselector_assets_businesslocationunitedstatesflag;
    public static int
        src_screens_onboarding_steps_registeredbusinessownerinvite_assets_ownerinvitealert;
    public static int src_screens_welcome_assets_coin_hero;

    static {
      ic_notification = 0x7f08013c;

      ic_splash_icon = 0x7f0803b9;
      node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon =
          0x7f0803f8;
      node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask =
          0x7f0803f9;
      node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon =
          0x7f0803fa;
      node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon =
          0x7f0803fb;
      node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon =
          0x7f0803fc;
      node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0803fd;
      node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0803fe;
      node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0803ff;
      node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080400;
      node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080401;
      src_app_navigators_components_accountgate_assets_warning = 0x7f080430;
      src_assets_filledcoin = 0x7f080431;
      src_screens_home_assets_allcaughtup = 0x7f080432;
      src_screens_onboarding_steps_businesstypeselector_assets_businesslocationunitedstatesflag =
          0x7f080433;
      src_screens_onboarding_steps_registeredbusinessownerinvite_assets_ownerinvitealert =
          0x7f080434;
      src_screens_welcome_assets_coin_hero = 0x7f080435;
    }

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port;

    static {
      react_native_dev_server_port = 0x7f0b004e;
    }

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher;
    public static int ic_launcher_background;
    public static int ic_launcher_foreground;
    public static int ic_launcher_monochrome;

    static {
      ic_launcher = 0x7f100000;
      ic_launcher_background = 0x7f100001;
      ic_launcher_foreground = 0x7f100002;
      ic_launcher_monochrome = 0x7f100003;
    }

    private mipmap() {}
  }

  public static final class raw {
    public static int keep;

    static {
      keep = 0x7f120001;
    }

    private raw() {}
  }

  public static final class string {
    public static int app_name;
    public static int default_web_client_id;
    public static int gcm_defaultSenderId;
    public static int google_api_key;
    public static int google_app_id;
    public static int google_crash_reporting_api_key;
    public static int google_storage_bucket;
    public static int project_id;
    public static int react_native_dev_server_ip;

    static {
      app_name = 0x7f13001f;
      default_web_client_id = 0x7f13006f;
      gcm_defaultSenderId = 0x7f13009a;
      google_api_key = 0x7f13009e;
      google_app_id = 0x7f13009f;
      google_crash_reporting_api_key = 0x7f1300a0;
      google_storage_bucket = 0x7f1300a1;
      project_id = 0x7f130189;
      react_native_dev_server_ip = 0x7f13018d;
    }

    private string() {}
  }

  public static final class style {
    public static int AlertDialogTheme;
    public static int AppTheme;
    public static int BaseAppTheme;

    static {
      AlertDialogTheme = 0x7f140002;
      AppTheme = 0x7f14000e;
      BaseAppTheme = 0x7f140126;
    }

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules;

    static {
      data_extraction_rules = 0x7f160000;
    }

    private xml() {}
  }
}
