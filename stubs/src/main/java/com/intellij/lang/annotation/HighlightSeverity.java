// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.lang.annotation;

public final class HighlightSeverity {
  public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);

  public final String myName;
  public final int myVal;

  public HighlightSeverity(String name, int value) {
    myName = name;
    myVal = value;
  }

  public String getName() { return myName; }
  @Override public String toString() { return myName; }
}
