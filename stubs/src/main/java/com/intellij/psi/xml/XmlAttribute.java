// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

public interface XmlAttribute extends XmlElement {
  String getName();
  String getLocalName();
  /** The value as written, without the quotes; null when the attribute has none. */
  String getValue();
  XmlAttributeValue getValueElement();
  XmlTag getParent();
}
