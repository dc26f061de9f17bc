// Stand-in for the host IDE's embedded browser (com.intellij.ui.jcef.*): a JS query; with no script, never called.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class JBCefJSQuery implements Disposable {
  private static final AtomicInteger COUNT = new AtomicInteger();
  private final String funcName = "cefQuery_" + COUNT.incrementAndGet();
  private final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();

  private JBCefJSQuery() { }

  public static JBCefJSQuery create(JBCefBrowser browser) { return new JBCefJSQuery(); }

  public String getFuncName() { return funcName; }

  public void addHandler(Function<? super String, ? extends Response> handler) { handlers.add(handler); }

  @Override public void dispose() { handlers.clear(); }

  public static class Response {
    private final String response;

    public Response(String response) { this.response = response; }

    public String response() { return response; }
  }
}
