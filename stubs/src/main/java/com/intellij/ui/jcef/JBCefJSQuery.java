// Stand-in for the host IDE's embedded browser (com.intellij.ui.jcef.*): a JS query; with no script, never called.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class JBCefJSQuery implements Disposable {
  private static final AtomicInteger COUNT = new AtomicInteger();
  private final String funcName = "cefQuery_" + COUNT.incrementAndGet();

  private JBCefJSQuery() { }

  public static JBCefJSQuery create(JBCefBrowser browser) { return new JBCefJSQuery(); }

  public String getFuncName() { return funcName; }

  /** With no script engine the query is never called, so its handlers never run. */
  public void addHandler(Function<? super String, ? extends Response> handler) { }

  @Override public void dispose() { }

  public static class Response { }
}
