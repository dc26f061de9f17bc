// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlElement;

public final class DomUtil {
  private DomUtil() { }

  /** No DOM model is registered here, so no element has one. */
  public static DomElement getDomElement(XmlElement element) { return null; }
}
