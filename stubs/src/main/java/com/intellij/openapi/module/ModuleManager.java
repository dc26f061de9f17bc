// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

/** A project here has no modules. */
public class ModuleManager {
  public ModuleManager(Project project) { }

  public static ModuleManager getInstance(Project project) { return project.getService(ModuleManager.class); }

  public Module[] getModules() { return new Module[0]; }
}
