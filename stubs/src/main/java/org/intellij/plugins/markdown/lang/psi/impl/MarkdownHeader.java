// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.PsiNode;
import org.intellij.plugins.markdown.lang.psi.MarkdownElementVisitor;

public class MarkdownHeader extends PsiNode {
  private final int level;

  MarkdownHeader(int level) { this.level = level; }

  public int getLevel() { return level; }

  /** The header's text without its markers; null when it has none. */
  public PsiElement getContentElement() { return nodes(MarkdownHeaderContent.class).stream().findFirst().orElse(null); }

  @Override public void accept(PsiElementVisitor visitor) {
    if (visitor instanceof MarkdownElementVisitor v) v.visitHeader(this); else visitor.visitElement(this);
  }

  @Override protected PsiNode blank() { return new MarkdownHeader(level); }
}
