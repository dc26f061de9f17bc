// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<E extends Throwable> {
  void run() throws E;
}
