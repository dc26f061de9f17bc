// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.browser;

import org.cef.callback.CefPdfPrintCallback;
import org.cef.misc.CefPdfPrintSettings;

public interface CefBrowser {
  void executeJavaScript(String code, String url, int line);
  void printToPDF(String path, CefPdfPrintSettings settings, CefPdfPrintCallback callback);
  void doClose();
}
