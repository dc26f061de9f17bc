// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A place in a file. There is no editor here, so navigate() has nowhere to go. */
public class OpenFileDescriptor {
  public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) { }

  public void navigate(boolean requestFocus) { }
}
