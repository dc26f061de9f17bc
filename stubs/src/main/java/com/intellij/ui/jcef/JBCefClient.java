// Stand-in for the host IDE's embedded browser (com.intellij.ui.jcef.*): holds a browser's handlers.
package com.intellij.ui.jcef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

/** A load's failure reaches the load handlers present then and those added later, as asynchronous events would. */
public class JBCefClient {
  private record Handler(CefLoadHandler handler, CefBrowser browser) { }

  private final List<Handler> loadHandlers = new CopyOnWriteArrayList<>();

  JBCefClient() { }

  /** No load succeeds, so no request is made and request handlers are never asked. */
  public JBCefClient addRequestHandler(CefRequestHandler handler, CefBrowser browser) { return this; }

  public JBCefClient addLoadHandler(CefLoadHandler handler, CefBrowser browser) {
    loadHandlers.add(new Handler(handler, browser));
    if (browser instanceof JBCefBrowser.Engine engine && engine.failure != null) reportLoadError(handler, engine);
    return this;
  }

  public void setProperty(String name, Object value) { }

  void reportLoadError(JBCefBrowser.Engine engine) {
    for (Handler h : loadHandlers) if (h.browser() == engine) reportLoadError(h.handler(), engine);
  }

  private static void reportLoadError(CefLoadHandler handler, JBCefBrowser.Engine engine) {
    handler.onLoadError(engine, null, CefLoadHandler.ErrorCode.ERR_FAILED, engine.failure, engine.failedUrl);
  }
}
