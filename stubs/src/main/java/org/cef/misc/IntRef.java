// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.misc;

public final class IntRef {
  private int value;

  public IntRef() { this(0); }
  public IntRef(int value) { this.value = value; }

  public int get() { return value; }
  public void set(int value) { this.value = value; }
}
