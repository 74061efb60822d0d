package com.zentania.app;

/**
 * A class that provides references to all resources of the application.
 *
 * <p>The IDs are ordered by the value.
 */
public final class Resources {
  private Resources() {
    // This class is not designed to be instantiated, so hides its public constructor.
  }

  /** A class that provides references to boolean resources. */
  public static final class bool {
    private bool() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    /**
     * These fields are static but not final, so they are not compile-time constants and cannot be
     * switch case labels.
     */
    public static int light_system_bars = 2130968578;
  }

  /** A class that provides references to color resources. */
  public static final class color {
    private color() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    public static int boot_text = 2131034145;

    public static int brand_bg = 2131034146;
  }

  /** A class that provides references to drawable resources. */
  public static final class drawable {
    private drawable() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    public static int ic_brand_large = 2131165319;

    public static int ic_stat_notify = 2131165337;
  }

  /** A class that provides references to id resources. */
  public static final class id {
    private id() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    /**
     * The values leave gaps, such as nothing at 2131230810 between blockVer and bootLogo. An ID
     * cannot be worked out by adding one to its neighbour.
     */
    public static int blockMsg = 2131230805;

    public static int blockProgress = 2131230806;

    public static int blockProgressText = 2131230807;

    public static int blockTitle = 2131230808;

    public static int blockVer = 2131230809;

    public static int bootLogo = 2131230811;

    public static int bootOverlay = 2131230812;

    public static int bootRetry = 2131230813;

    public static int bootText = 2131230814;

    public static int btnRetry = 2131230817;

    public static int btnUpdate = 2131230818;

    public static int progress = 2131231050;

    public static int updBar = 2131231172;

    public static int updBytes = 2131231173;

    public static int updPercent = 2131231174;

    public static int updStatus = 2131231175;

    public static int web = 2131231184;
  }

  /** A class that provides references to layout resources. */
  public static final class layout {
    private layout() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    /**
     * activity_block and activity_main are adjacent, but dialog_update_progress is 17 above
     * activity_main.
     */
    public static int activity_block = 2131427356;

    public static int activity_main = 2131427357;

    public static int dialog_update_progress = 2131427374;
  }

  /** A class that provides references to mipmap resources. */
  public static final class mipmap {
    private mipmap() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    /**
     * Five consecutive values, 2131558400 to 2131558404, follow the name order.
     */
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_monochrome = 2131558403;

    public static int ic_launcher_round = 2131558404;
  }

  /** A class that provides references to string resources. */
  public static final class string {
    private string() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    /**
     * The jump from boot_loading (2131689502) to push_channel_desc (2131689633) means the string
     * IDs here are not contiguous.
     */
    public static int app_name = 2131689500;

    public static int boot_loading = 2131689502;

    public static int push_channel_desc = 2131689633;

    public static int push_channel_name = 2131689634;

    public static int push_fg_text = 2131689635;

    public static int push_fg_title = 2131689636;
  }

  /** A class that provides references to style resources. */
  public static final class style {
    private style() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    public static int Theme_Dada = 2131755553;
  }

  /** A class that provides references to xml resources. */
  public static final class xml {
    private xml() {
      // This class is not designed to be instantiated, so hides its public constructor.
    }

    public static int data_extraction_rules = 2131886080;

    public static int file_provider_paths = 2131886081;
  }
}
