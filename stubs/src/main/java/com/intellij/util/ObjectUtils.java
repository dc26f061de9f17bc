// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util;

public final class ObjectUtils {
  private ObjectUtils() { }

  public static <T> T tryCast(Object o, Class<T> aClass) { return aClass.isInstance(o) ? aClass.cast(o) : null; }
}
