// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

@FunctionalInterface
public interface HyperlinkInfo {
  void navigate(Project project);
}
