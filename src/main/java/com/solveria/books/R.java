package com.solveria.books;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060036;
    public static int widget_hero_bg = 0x7f06005d;
    public static int widget_hero_ink = 0x7f06005e;
    public static int widget_hero_muted = 0x7f06005f;
    public static int widget_ink = 0x7f060060;
    public static int widget_muted = 0x7f060061;
    public static int widget_outline = 0x7f060062;
    public static int widget_surface = 0x7f060063;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f080066;
    public static int widget_card = 0x7f080076;
    public static int widget_hero = 0x7f080077;

    private drawable() {}
  }

  public static final class id {
    public static int widget_asof = 0x7f0900bf;
    public static int widget_caption = 0x7f0900c0;
    public static int widget_cash = 0x7f0900c1;
    public static int widget_company = 0x7f0900c2;
    public static int widget_figures = 0x7f0900c3;
    public static int widget_payable = 0x7f0900c4;
    public static int widget_placeholder = 0x7f0900c5;
    public static int widget_receivable = 0x7f0900c6;
    public static int widget_root = 0x7f0900c7;
    public static int widget_sales = 0x7f0900c8;

    private id() {}
  }

  public static final class layout {
    public static int widget_books = 0x7f0c002a;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int widget_description = 0x7f0e007f;

    private string() {}
  }

  public static final class style {
    public static int Theme_SolveriaBooks = 0x7f0f010f;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;
    public static int widget_books_info = 0x7f110001;

    private xml() {}
  }
}
