// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util.text;

import java.util.Collection;
import java.util.function.Function;

public class StringUtil {
  public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
  public static boolean isNotEmpty(String s) { return !isEmpty(s); }
  public static boolean isEmptyOrSpaces(String s) { return s == null || s.isBlank(); }
  public static String nullize(String s) { return nullize(s, false); }
  public static String nullize(String s, boolean nullizeSpaces) { return (nullizeSpaces ? isEmptyOrSpaces(s) : isEmpty(s)) ? null : s; }
  public static String notNullize(String s) { return s == null ? "" : s; }
  public static String defaultIfEmpty(String s, String defaultValue) { return isEmpty(s) ? defaultValue : s; }
  public static int length(CharSequence s) { return s == null ? 0 : s.length(); }
  public static String trim(String s) { return s == null ? null : s.trim(); }
  public static String trimStart(String s, String prefix) { return s.startsWith(prefix) ? s.substring(prefix.length()) : s; }
  public static String trimEnd(String s, String suffix) { return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s; }
  public static boolean startsWith(CharSequence text, CharSequence prefix) {
    return text.length() >= prefix.length() && text.subSequence(0, prefix.length()).toString().contentEquals(prefix);
  }
  public static boolean containsLineBreak(CharSequence text) {
    for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n' || text.charAt(i) == '\r') return true;
    return false;
  }

  public static String capitalize(String s) {
    if (s.isEmpty() || Character.isUpperCase(s.charAt(0))) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static int compare(String s1, String s2, boolean ignoreCase) {
    if (s1 == null || s2 == null) return s1 == s2 ? 0 : s1 == null ? -1 : 1;
    return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
  }

  public static String substringBeforeLast(String text, String subString) {
    int i = text.lastIndexOf(subString);
    return i < 0 ? text : text.substring(0, i);
  }

  public static String substringAfter(String text, String subString) {
    int i = text.indexOf(subString);
    return i < 0 ? null : text.substring(i + subString.length());
  }

  public static String join(Collection<String> strings, String separator) { return String.join(separator, strings); }
  public static <T> String join(Collection<? extends T> items, Function<? super T, String> f, String separator) {
    StringBuilder sb = new StringBuilder();
    for (T item : items) {
      String s = f.apply(item);
      if (s == null || s.isEmpty()) continue;
      if (sb.length() > 0) sb.append(separator);
      sb.append(s);
    }
    return sb.toString();
  }

  public static String collapseWhiteSpace(CharSequence text) { return text.toString().trim().replaceAll("\\s+", " "); }

  /**
   * Never -1 here: an offset past the end of the text still gets a line number, where the platform
   * gives -1.
   */
  public static int offsetToLineNumber(CharSequence text, int offset) { return offsetToLineColumn(text, offset).line; }

  public static LineColumn offsetToLineColumn(CharSequence text, int offset) {
    int line = 0, lineStart = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') { line++; lineStart = i + 1; }
    }
    return LineColumn.of(line, offset - lineStart);
  }
}
