// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

public interface XmlText extends XmlTagChild {
  /** The text with CDATA sections unwrapped and character and predefined entity references decoded. */
  String getValue();
}
