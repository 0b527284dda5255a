package dev.a1chat.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 2131296256;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131361792;
  }

  public static final class drawable {
    private drawable() {}
    public static int icon = 2130968597;
  }
}
