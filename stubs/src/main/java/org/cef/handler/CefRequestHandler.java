// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

public interface CefRequestHandler {
  CefResourceRequestHandler getResourceRequestHandler(CefBrowser browser, CefFrame frame, CefRequest request,
    boolean isNavigation, boolean isDownload, String requestInitiator, BoolRef disableDefaultHandling);
}
