// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang.psi;

import com.intellij.psi.PsiElementVisitor;
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownHeader;
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownParagraph;

public class MarkdownElementVisitor extends PsiElementVisitor {
  public void visitHeader(MarkdownHeader header) { visitElement(header); }
  public void visitParagraph(MarkdownParagraph paragraph) { visitElement(paragraph); }
}
