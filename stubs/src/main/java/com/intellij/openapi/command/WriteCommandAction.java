// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

/** Runs the command as a write action on the calling thread; there is no undo history here. */
public final class WriteCommandAction {
  private WriteCommandAction() { }

  public static void runWriteCommandAction(Project project, Runnable runnable) {
    ApplicationManager.getApplication().runWriteAction(runnable);
  }

  public static <T> T runWriteCommandAction(Project project, Computable<T> computable) {
    return ApplicationManager.getApplication().runWriteAction(computable);
  }
}
