// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

/** Roots of a module; modules here have no roots of their own. */
public class ModuleRootManager {
  public static ModuleRootManager getInstance(Module module) { return new ModuleRootManager(); }

  public VirtualFile[] getExcludeRoots() { return VirtualFile.EMPTY_ARRAY; }
}
