package jalsalix.eu.treasure;

public final class R {
    private R() {}


  public static final class drawable {
    private drawable() {}

    public static int ic_launcher=0x7f070090;
    public static int ic_launcher_background=0x7f070091;
    public static int ic_launcher_round=0x7f070092;
  }
  public static final class id {
    private id() {}

    public static int clScrollView=0x7f080074;
    public static int clView=0x7f080075;
    public static int layout=0x7f0800eb;
  }
  public static final class layout {
    private layout() {}

    public static int main_activity=0x7f0b0033;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_round=0x7f0d0001;
  }
  public static final class style {
    private style() {}

      public static int AppBaseTheme = 0x7f10000b;
      public static int AppTheme = 0x7f10000c;

  }
    public static final class color {
        private color() {}

        public static int turquoise = 0x7f050309;
        public static int bluegrass = 0x7f050021;
        public static int white = 0x7f05030a;
        public static int slate = 0x7f050300;
        public static int layout = 0x7f050061;
        public static int highlight = 0x7f05005e;
    }

}
