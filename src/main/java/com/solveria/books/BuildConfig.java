package com.solveria.books;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solveria.books";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 6;

  public static final String VERSION_NAME = "1.5";

  public static final boolean DEBUG = false;

  public static final String DEFAULT_SERVER = "https://invoice.books.example";
}
