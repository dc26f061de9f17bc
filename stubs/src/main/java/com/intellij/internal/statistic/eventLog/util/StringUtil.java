// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.internal.statistic.eventLog.util;

public final class StringUtil {
  private StringUtil() { }

  public static boolean isEmptyOrSpaces(String s) { return s == null || s.isBlank(); }
}
