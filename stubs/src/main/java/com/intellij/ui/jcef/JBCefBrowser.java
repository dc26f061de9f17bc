// Stand-in for the host IDE's embedded browser (com.intellij.ui.jcef.*): no engine; every load fails, no script runs.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.cef.browser.CefBrowser;
import org.cef.callback.CefPdfPrintCallback;
import org.cef.misc.CefPdfPrintSettings;

public class JBCefBrowser implements Disposable {
  private final JBCefClient client = new JBCefClient();
  private final Engine cefBrowser = new Engine();
  private String url;
  private String html;
  private boolean created;
  private JComponent component;

  JBCefBrowser(String url, boolean createImmediately) {
    this.url = url;
    if (createImmediately) createImmediately();
  }

  public JBCefClient getJBCefClient() { return client; }
  public CefBrowser getCefBrowser() { return cefBrowser; }

  public synchronized JComponent getComponent() {
    // This is an empty panel; the platform's component shows the rendered page.
    if (component == null) component = new JPanel();
    return component;
  }

  public void loadHTML(String html) {
    this.html = html;
    if (created) load();
  }

  public void createImmediately() {
    if (created) return;
    created = true;
    load();
  }

  @Override public void dispose() { cefBrowser.doClose(); }

  private void load() {
    if (url == null && html == null) return;
    cefBrowser.failedUrl = html != null ? "about:blank" : url;
    cefBrowser.failure = "no browser engine to load " + (html != null ? "the given HTML" : url);
    client.reportLoadError(cefBrowser);
  }

  /** The stand-in's browser: it remembers why its last load failed, and runs no script. */
  static final class Engine implements CefBrowser {
    volatile String failure;
    volatile String failedUrl;

    @Override
    public void executeJavaScript(String code, String url, int line) {
      // The platform runs the script in the page; here every call throws.
      throw new IllegalStateException("No script engine: the embedded browser is a stand-in");
    }

    @Override
    public void printToPDF(String path, CefPdfPrintSettings settings, CefPdfPrintCallback callback) {
      // Failure is reported at once and no file is written; a real engine prints the page to the
      // path.
      callback.onPdfPrintFinished(path, false);
    }

    @Override public void doClose() { }
  }
}
