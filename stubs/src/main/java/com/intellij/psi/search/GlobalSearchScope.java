// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class GlobalSearchScope {
  private final Project project;

  protected GlobalSearchScope(Project project) { this.project = project; }
  protected GlobalSearchScope() { this(null); }

  public Project getProject() { return project; }
  public abstract boolean contains(VirtualFile file);
  public abstract boolean isSearchInModuleContent(Module module);
  public abstract boolean isSearchInLibraries();
}
