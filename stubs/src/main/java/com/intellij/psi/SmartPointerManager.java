// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class SmartPointerManager {
  private static final SmartPointerManager INSTANCE = new SmartPointerManager();

  public static SmartPointerManager getInstance(Project project) { return INSTANCE; }

  public static <E extends PsiElement> SmartPsiElementPointer<E> createPointer(E element) {
    return INSTANCE.createSmartPsiElementPointer(element);
  }

  public <E extends PsiElement> SmartPsiElementPointer<E> createSmartPsiElementPointer(E element) {
    return new Pointer<>(element);
  }

  /** The pointer is no longer tracked; it still gives its element. */
  public void removePointer(SmartPsiElementPointer<?> pointer) { }

  private static final class Pointer<E extends PsiElement> implements SmartPsiElementPointer<E> {
    private final E element;
    private final VirtualFile file;
    private final Project project;

    Pointer(E element) {
      this.element = element;
      PsiFile f = element.getContainingFile();
      this.file = f == null ? null : f.getVirtualFile();
      this.project = element.getProject();
    }

    /**
     * Only a file is found again once its PSI is rebuilt; other invalid elements give null, where
     * IntelliJ restores them after a reparse.
     */
    @Override @SuppressWarnings("unchecked") public E getElement() {
      if (element.isValid()) return element;
      if (element instanceof PsiFile && file != null && file.isValid()) return (E)PsiManager.getInstance(project).findFile(file);
      return null;
    }
  }
}
