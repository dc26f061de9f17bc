// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util;

public final class PathUtil {
  private PathUtil() { }

  public static String toSystemIndependentName(String path) { return path.replace('\\', '/'); }
}
