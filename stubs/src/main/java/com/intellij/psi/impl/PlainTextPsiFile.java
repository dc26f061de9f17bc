// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A file of a language without a parser here: its text and no child elements. */
public class PlainTextPsiFile extends PsiFileNode {
  public PlainTextPsiFile(String name, Project project, Language language, VirtualFile file, String text) {
    super(name, project, language, file);
    if (text != null) parts.add(text);
  }

  @Override protected PsiNode blank() { return new PlainTextPsiFile(name, project, language, null, null); }
  @Override public PsiFileNode newHolder() { return null; }
}
