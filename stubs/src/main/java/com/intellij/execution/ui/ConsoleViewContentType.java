// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.execution.ui;

public final class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");
  public static final ConsoleViewContentType LOG_INFO_OUTPUT = new ConsoleViewContentType("LOG_INFO_OUTPUT");

  private final String name;

  private ConsoleViewContentType(String name) { this.name = name; }

  @Override public String toString() { return name; }
}
