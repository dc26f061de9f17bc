// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

import java.util.Map;

public interface XmlTag extends XmlTagChild {
  String getName();
  String getLocalName();
  String getNamespace();
  void setName(String name);
  XmlAttribute[] getAttributes();
  XmlAttribute getAttribute(String qname);
  String getAttributeValue(String qname);
  XmlAttribute setAttribute(String qname, String value);
  XmlTag[] getSubTags();
  XmlTag[] findSubTags(String qname);
  XmlTag findFirstSubTag(String qname);
  XmlTag getParentTag();
  XmlTagValue getValue();
  /** Prefix to namespace URI of the xmlns attributes of this tag; the default namespace under "". */
  Map<String, String> getLocalNamespaceDeclarations();
  /** Adds a copy of the tag before the first sub tag, or after the last one, and returns the copy. */
  XmlTag addSubTag(XmlTag subTag, boolean first);
  XmlTag createChildTag(String localName, String namespace, String bodyText, boolean enforceNamespacesDeep);
}
