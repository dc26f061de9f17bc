// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vfs.VirtualFile;

public final class ChangesUtil {
  private ChangesUtil() { }

  /** No version control is attached to projects here. */
  public static AbstractVcs getVcsForFile(VirtualFile file, Project project) { return null; }
}
