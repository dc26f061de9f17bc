// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vcs.diff.DiffProvider;

public abstract class AbstractVcs {
  public DiffProvider getDiffProvider() { return null; }
}
