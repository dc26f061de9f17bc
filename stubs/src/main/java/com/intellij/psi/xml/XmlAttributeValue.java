// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

import com.intellij.openapi.util.TextRange;

public interface XmlAttributeValue extends XmlElement {
  /** The value as written, without the quotes. */
  String getValue();
  TextRange getValueTextRange();
}
