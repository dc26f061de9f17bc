// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util;

/**
 * Final here, so nothing can extend it, unlike the platform class, which has subclasses of its
 * own.
 */
public final class TextRange {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);
  private final int start, end;

  public TextRange(int start, int end) {
    if (start > end || start < 0) throw new IllegalArgumentException("Invalid range: " + start + ", " + end);
    this.start = start;
    this.end = end;
  }

  public static TextRange create(int start, int end) { return new TextRange(start, end); }
  public static TextRange from(int offset, int length) { return new TextRange(offset, offset + length); }
  public int getStartOffset() { return start; }
  public int getEndOffset() { return end; }
  public int getLength() { return end - start; }
  public boolean isEmpty() { return start == end; }
  public boolean containsOffset(int offset) { return start <= offset && offset <= end; }
  public boolean contains(TextRange r) { return start <= r.start && r.end <= end; }
  public boolean intersects(TextRange r) { return Math.max(start, r.start) <= Math.min(end, r.end); }
  public boolean intersectsStrict(TextRange r) { return Math.max(start, r.start) < Math.min(end, r.end); }
  public TextRange intersection(TextRange r) {
    int s = Math.max(start, r.start), e = Math.min(end, r.end);
    return s <= e ? new TextRange(s, e) : null;
  }
  public TextRange union(TextRange r) { return new TextRange(Math.min(start, r.start), Math.max(end, r.end)); }
  public TextRange shiftRight(int delta) { return delta == 0 ? this : new TextRange(start + delta, end + delta); }
  public String substring(String s) { return s.substring(start, end); }

  @Override public boolean equals(Object o) { return o instanceof TextRange r && r.start == start && r.end == end; }
  @Override public int hashCode() { return start * 31 + end; }
  @Override public String toString() { return "(" + start + "," + end + ")"; }
}
