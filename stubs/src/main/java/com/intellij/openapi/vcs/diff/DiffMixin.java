// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vcs.diff;

import com.intellij.openapi.vcs.history.VcsRevisionDescription;
import com.intellij.openapi.vfs.VirtualFile;

public interface DiffMixin {
  VcsRevisionDescription getCurrentRevisionDescription(VirtualFile file);
}
