// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.misc;

public final class StringRef {
  private String value;

  public StringRef() { this(null); }
  public StringRef(String value) { this.value = value; }

  public String get() { return value; }
  public void set(String value) { this.value = value; }
}
