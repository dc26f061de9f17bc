// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/**
 * Wraps java.util.logging directly (debug at FINE, trace at FINER), and getInstance builds a new
 * wrapper on each call instead of asking a logger factory.
 */
public class Logger {
  private final java.util.logging.Logger log;

  protected Logger(String category) { log = java.util.logging.Logger.getLogger(category); }

  public static Logger getInstance(String category) { return new Logger(category); }
  public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

  public boolean isDebugEnabled() { return log.isLoggable(Level.FINE); }
  public boolean isTraceEnabled() { return log.isLoggable(Level.FINER); }
  public void trace(String message) { log.log(Level.FINER, message); }
  public void debug(String message) { log.log(Level.FINE, message); }
  public void debug(String message, Throwable t) { log.log(Level.FINE, message, t); }
  public void info(String message) { log.log(Level.INFO, message); }
  public void warn(String message) { log.log(Level.WARNING, message); }
  public void warn(String message, Throwable t) { log.log(Level.WARNING, message, t); }
  public void error(String message) { log.log(Level.SEVERE, message); }
  public void error(Throwable t) { log.log(Level.SEVERE, String.valueOf(t), t); }
  public void error(String message, Throwable t) { log.log(Level.SEVERE, message, t); }
}
