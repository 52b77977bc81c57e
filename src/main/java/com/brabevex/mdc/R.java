package com.brabevex.mdc;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int image_pop_in = 2130771993;
  }

  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 2131099689;
  }

  public static final class drawable {
    private drawable() {}

    public static int grid_background = 2131230831;
    public static int ic_action_discard_dark = 2131230832;
    public static int ic_action_discard_light = 2131230833;
    public static int ic_action_done_dark = 2131230834;
    public static int ic_action_done_light = 2131230835;
    public static int ic_action_next_item = 2131230836;
    public static int ic_action_previous_item = 2131230837;
    public static int ic_action_remove = 2131230838;
    public static int ic_cdv_splashscreen = 2131230839;
    public static int ic_launcher = 2131230840;
    public static int ic_stat_mdc = 2131230841;
    public static int icon = 2131230843;
    public static int image_bg = 2131230845;
    public static int loading_icon = 2131230847;
    public static int power = 2131230860;
  }

  public static final class id {
    private id() {}

    public static int actionbar_discard = 2131296313;
    public static int actionbar_discard_textview = 2131296314;
    public static int actionbar_done = 2131296315;
    public static int actionbar_done_textview = 2131296316;
    public static int gridview = 2131296376;
  }

  public static final class layout {
    private layout() {}

    public static int actionbar_custom_view_done_discard = 2131492892;
    public static int actionbar_discard_button = 2131492893;
    public static int actionbar_done_button = 2131492894;
    public static int multiselectorgrid = 2131492903;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 2131755035;
    public static int app_name = 2131755037;
    public static int discard = 2131755091;
    public static int done = 2131755092;
    public static int error_database = 2131755093;
    public static int free_version_label = 2131755095;
    public static int launcher_name = 2131755109;
    public static int max_count_photos_message = 2131755110;
    public static int max_count_photos_title = 2131755111;
    public static int multi_app_name = 2131755145;
    public static int multi_image_picker_processing_images_message = 2131755146;
    public static int multi_image_picker_processing_images_title = 2131755147;
    public static int requesting_thumbnails = 2131755190;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131820807;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 2131951617;
    public static int cdv_core_file_provider_paths = 2131951618;
    public static int config = 2131951620;
  }
}
