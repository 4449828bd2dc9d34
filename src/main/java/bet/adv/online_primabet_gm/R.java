package bet.adv.online_primabet_gm;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black=0x7f050021;
    public static final int purple_200=0x7f050270;
    public static final int purple_500=0x7f050271;
    public static final int purple_700=0x7f050272;
    public static final int teal_200=0x7f05027f;
    public static final int teal_700=0x7f050280;
    public static final int white=0x7f050283;
  }

  public static final class id {
    private id() {}

    public static final int webView=0x7f0801b7;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main=0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher=0x7f0d0000;
    public static final int ic_launcher_round=0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0f001c;
    public static final int message=0x7f0f0051;
    public static final int negative=0x7f0f00b0;
    public static final int positive=0x7f0f00b6;
  }

  public static final class style {
    private style() {}

    public static final int Theme_MainActivity=0x7f100218;
  }

  public static final class xml {
    private xml() {}

    public static final int install_file=0x7f120000;
  }
}
