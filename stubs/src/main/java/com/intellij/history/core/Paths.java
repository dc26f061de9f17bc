// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.history.core;

public final class Paths {
  private Paths() { }

  /** The last '/'-separated segment of the path. */
  public static String getNameOf(String path) { return path.substring(path.lastIndexOf('/') + 1); }
}
