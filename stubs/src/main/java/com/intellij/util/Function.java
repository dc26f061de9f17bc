// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);
}
