// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

public interface XmlTagValue {
  /** The content between the start and the end tag, as written. */
  String getText();
  /** The direct text children decoded, joined and trimmed. */
  String getTrimmedText();
  XmlText[] getTextElements();
  /** Replaces the content with the given markup. */
  void setText(String value);
}
