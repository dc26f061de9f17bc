// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.network;

public class CefRequest {
  private String url;

  public CefRequest(String url) { this.url = url; }

  public String getUrl() { return url; }
  public void setUrl(String url) { this.url = url; }
}
