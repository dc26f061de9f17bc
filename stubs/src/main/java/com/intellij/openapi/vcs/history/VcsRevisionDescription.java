// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vcs.history;

import java.util.Date;

public interface VcsRevisionDescription {
  Date getRevisionDate();
}
