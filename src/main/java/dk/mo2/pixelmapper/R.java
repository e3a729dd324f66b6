package dk.mo2.pixelmapper;

public final class R { private R() {}

  public static final class layout {
    private layout() {}

    public static int activity_recovery = 2131165184;
  }

  public static final class id {
    private id() {}

    public static int btn_retry = 2131034155;
    public static int btn_copy = 2131034154;
    public static int btn_clear = 2131034153;
    public static int log_text = 2131034173;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131230721;
  }

  public static final class style {
    private style() {}

    public static int Theme_PixelMapper = 2131296266;
  }
}
