// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

/** No code style is configured here: formatting leaves the text as it is. */
public final class CodeStyleManager {
  private static final CodeStyleManager INSTANCE = new CodeStyleManager();

  public static CodeStyleManager getInstance(Project project) { return INSTANCE; }

  public void reformatText(PsiFile file, int startOffset, int endOffset) { }
}
