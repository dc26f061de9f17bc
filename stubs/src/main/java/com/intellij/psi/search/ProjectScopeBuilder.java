// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

/** Scopes of a project of no modules: its content is everything under its base folder. */
public final class ProjectScopeBuilder {
  private final Project project;

  private ProjectScopeBuilder(Project project) { this.project = project; }

  public static ProjectScopeBuilder getInstance(Project project) { return new ProjectScopeBuilder(project); }

  public GlobalSearchScope buildContentScope() {
    return new GlobalSearchScope(project) {
      @Override public boolean contains(VirtualFile file) {
        String base = project.getBasePath();
        return base != null && VfsUtilCore.isEqualOrAncestor(base, file.getPath());
      }
      @Override public boolean isSearchInModuleContent(Module module) { return true; }
      @Override public boolean isSearchInLibraries() { return false; }
    };
  }
}
