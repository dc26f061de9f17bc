// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi.impl;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.PsiNode;
import org.intellij.plugins.markdown.lang.psi.MarkdownElementVisitor;

public class MarkdownParagraph extends PsiNode {
  @Override public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof MarkdownElementVisitor v) v.visitParagraph(this); else visitor.visitElement(this);
  }

  @Override protected PsiNode blank() { return new MarkdownParagraph(); }
}
