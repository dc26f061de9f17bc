// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

public interface XmlAttributeValue extends XmlElement {
  /** The value as written, without the quotes. */
  String getValue();
}
