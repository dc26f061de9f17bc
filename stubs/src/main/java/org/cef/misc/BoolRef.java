// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.misc;

public final class BoolRef {
  private boolean value;

  public BoolRef() { this(false); }
  public BoolRef(boolean value) { this.value = value; }

  public boolean get() { return value; }
  public void set(boolean value) { this.value = value; }
}
