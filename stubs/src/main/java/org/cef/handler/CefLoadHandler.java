// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public interface CefLoadHandler {
  enum ErrorCode { ERR_NONE, ERR_FAILED, ERR_ABORTED }

  void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode);
  void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode errorCode, String errorText, String failedUrl);
}
