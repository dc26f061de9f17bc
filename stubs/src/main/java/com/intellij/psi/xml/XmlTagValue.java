// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.xml;

import com.intellij.openapi.util.TextRange;

public interface XmlTagValue {
  /** The content between the start and the end tag, as written. */
  String getText();
  TextRange getTextRange();
  /** The direct text children decoded, joined and trimmed. */
  String getTrimmedText();
  XmlText[] getTextElements();
  XmlTagChild[] getChildren();
  /** Replaces the content with the given markup. */
  void setText(String value);
}
