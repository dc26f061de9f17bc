// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util.registry;

/** Registry keys read from system properties. */
public final class Registry {
  private Registry() { }

  public static boolean is(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static String stringValue(String key) { return System.getProperty(key); }
}
