// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class PsiDocumentManager {
  private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

  public static PsiDocumentManager getInstance(Project project) { return INSTANCE; }

  /** The file's current text as a document; its new text is written to the file's virtual file, whose PSI is then built again. */
  public Document getDocument(PsiFile file) {
    if (file == null) return null;
    VirtualFile vf = file.getVirtualFile();
    return new Document(file.getText(), vf == null ? null : text -> {
      try {
        if (vf instanceof LightVirtualFile light) light.setContent(this, text, true);
        else Files.writeString(vf.toNioPath(), text, vf.getCharset());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      PsiManager.getInstance(file.getProject()).reload(vf);
    });
  }
}
