// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi;

import com.intellij.psi.PsiElement;

public abstract class MarkdownRecursiveElementVisitor extends MarkdownElementVisitor {
  @Override public void visitElement(PsiElement element) { element.acceptChildren(this); }
}
