// Stand-in for the host IDE's embedded browser (com.intellij.ui.jcef.*): builds a JBCefBrowser.
package com.intellij.ui.jcef;

public class JBCefBrowserBuilder {
  private String url;
  private boolean createImmediately;

  /**
   * This flag and the next are ignored here, unlike in the platform's builder.
   */
  public JBCefBrowserBuilder setOffScreenRendering(boolean offScreen) { return this; }
  public JBCefBrowserBuilder setEnableOpenDevToolsMenuItem(boolean enable) { return this; }
  public JBCefBrowserBuilder setUrl(String url) { this.url = url; return this; }
  public JBCefBrowserBuilder setCreateImmediately(boolean createImmediately) { this.createImmediately = createImmediately; return this; }

  public JBCefBrowser build() { return new JBCefBrowser(url, createImmediately); }
}
