// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.misc;

public class CefPdfPrintSettings {
  public boolean print_background;
}
