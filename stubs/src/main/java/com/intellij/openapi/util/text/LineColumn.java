// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util.text;

public final class LineColumn {
  public final int line;
  public final int column;

  private LineColumn(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public static LineColumn of(int line, int column) { return new LineColumn(line, column); }

  @Override public boolean equals(Object o) { return o instanceof LineColumn lc && lc.line == line && lc.column == column; }
  @Override public int hashCode() { return line * 31 + column; }
  @Override public String toString() { return "LineColumn{line=" + line + ", column=" + column + "}"; }
}
