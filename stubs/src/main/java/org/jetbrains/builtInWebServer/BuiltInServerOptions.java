// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package org.jetbrains.builtInWebServer;

/** Options of the host's built-in web server; the port comes from the system property builtInServer.port. */
public final class BuiltInServerOptions {
  public static final int DEFAULT_PORT = 63342;
  private static final BuiltInServerOptions INSTANCE = new BuiltInServerOptions();

  public static BuiltInServerOptions getInstance() { return INSTANCE; }

  public int getEffectiveBuiltInServerPort() { return Integer.getInteger("builtInServer.port", DEFAULT_PORT); }
}
