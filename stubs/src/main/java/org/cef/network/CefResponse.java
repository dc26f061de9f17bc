// Stand-in for the embedded browser API (org.cef.*): a plain stand-in, no browser engine; written from its callers.
package org.cef.network;

public class CefResponse {
  private String mimeType;
  private int status;

  public String getMimeType() { return mimeType; }
  public void setMimeType(String mimeType) { this.mimeType = mimeType; }
  public int getStatus() { return status; }
  public void setStatus(int status) { this.status = status; }
}
