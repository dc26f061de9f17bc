// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

public abstract class PsiElementVisitor {
  public void visitElement(PsiElement element) {}
  public void visitFile(PsiFile file) { visitElement(file); }
}
