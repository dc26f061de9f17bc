// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A place in a file. There is no editor here, so navigate() has nowhere to go. */
public class OpenFileDescriptor {
  private final Project project;
  private final VirtualFile file;
  private final int line, column;

  public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) {
    this.project = project;
    this.file = file;
    this.line = logicalLine;
    this.column = logicalColumn;
  }

  public void navigate(boolean requestFocus) { }
}
