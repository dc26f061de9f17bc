// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
  String getName();
  VirtualFile getVirtualFile();
  PsiFile getOriginalFile();
  FileViewProvider getViewProvider();
  long getModificationStamp();
}
