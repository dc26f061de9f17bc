// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util.text;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class Strings {
  private Strings() { }

  public static <T> String join(Collection<? extends T> items, Function<? super T, String> f, String separator) {
    return StringUtil.join(items, f, separator);
  }

  /** Replaces, scanning left to right, each occurrence of from[i] with to[i]; the first match at a position wins. */
  public static String replace(String text, List<String> from, List<String> to) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    outer:
    while (i < text.length()) {
      for (int k = 0; k < from.size(); k++) {
        String f = from.get(k);
        if (!f.isEmpty() && text.startsWith(f, i)) {
          sb.append(to.get(k));
          i += f.length();
          continue outer;
        }
      }
      sb.append(text.charAt(i++));
    }
    return sb.toString();
  }
}
