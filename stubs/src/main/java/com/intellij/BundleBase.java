// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij;

import java.text.MessageFormat;
import java.util.Locale;

public class BundleBase {
  /** The value with {0}, {1}, ... filled in by MessageFormat; a value without parameters is returned as it is. */
  public static String format(String value, Object... params) {
    return params.length == 0 ? value : new MessageFormat(value, Locale.getDefault()).format(params);
  }
}
