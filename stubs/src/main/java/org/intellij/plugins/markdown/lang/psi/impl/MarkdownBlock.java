// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi.impl;

import com.intellij.psi.impl.PsiNode;

/** A block that holds other blocks, such as a list, a list item or a block quote. */
public class MarkdownBlock extends PsiNode {
  @Override protected PsiNode blank() { return new MarkdownBlock(); }
}
