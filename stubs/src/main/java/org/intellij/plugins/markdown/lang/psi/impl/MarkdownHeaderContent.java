// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi.impl;

import com.intellij.psi.impl.PsiNode;

/** The text of a header without its markers. */
public class MarkdownHeaderContent extends PsiNode {
  MarkdownHeaderContent(String text) { if (text != null) parts.add(text); }

  @Override protected PsiNode blank() { return new MarkdownHeaderContent(null); }
}
