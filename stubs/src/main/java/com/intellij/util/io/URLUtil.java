// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util.io;

public final class URLUtil {
  public static final String SCHEME_SEPARATOR = "://";

  private URLUtil() { }

  public static boolean containsScheme(String url) { return url.contains(SCHEME_SEPARATOR); }
}
