// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.callback;

public interface CefPdfPrintCallback {
  void onPdfPrintFinished(String path, boolean ok);
}
