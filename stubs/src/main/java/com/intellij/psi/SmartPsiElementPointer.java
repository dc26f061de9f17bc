// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

public interface SmartPsiElementPointer<E extends PsiElement> {
  /** The element while it is valid; for a file of a virtual file, that file's PSI after a reload. */
  E getElement();
}
