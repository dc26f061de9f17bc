// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/**
 * Declares only part of IntelliJ's PsiElement; methods such as getNode and getReferences are not
 * reachable through it.
 */
public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  String getText();
  TextRange getTextRange();
  int getTextOffset();
  int getTextLength();
  PsiFile getContainingFile();
  PsiElement getParent();
  PsiElement[] getChildren();
  Project getProject();
  Language getLanguage();
  boolean isValid();
  PsiElement copy();
  PsiElement add(PsiElement element);
  PsiElement addBefore(PsiElement element, PsiElement anchor);
  PsiElement replace(PsiElement newElement);
  void delete();
  void accept(PsiElementVisitor visitor);
  void acceptChildren(PsiElementVisitor visitor);
  PsiElement getNextSibling();
  PsiElement getPrevSibling();
  PsiElement getFirstChild();
  PsiElement getLastChild();
  <T> T getCopyableUserData(Key<T> key);
  <T> void putCopyableUserData(Key<T> key, T value);
}
