// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.project;

/** Indexes are always ready here: the project is never dumb. */
public class DumbService {
  public DumbService(Project project) { }

  public static DumbService getInstance(Project project) { return project.getService(DumbService.class); }

  public boolean isDumb() { return false; }
}
