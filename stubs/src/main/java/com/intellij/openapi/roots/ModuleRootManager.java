// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

/** Roots of a module; modules here have no roots of their own. */
public class ModuleRootManager {
  private final Module module;

  private ModuleRootManager(Module module) { this.module = module; }

  public static ModuleRootManager getInstance(Module module) { return new ModuleRootManager(module); }

  public Module getModule() { return module; }
  public VirtualFile[] getContentRoots() { return VirtualFile.EMPTY_ARRAY; }
  public VirtualFile[] getExcludeRoots() { return VirtualFile.EMPTY_ARRAY; }
}
