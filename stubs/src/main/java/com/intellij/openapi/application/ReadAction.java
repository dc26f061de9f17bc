// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.application;

import java.util.concurrent.Callable;

public final class ReadAction {
  private ReadAction() { }

  public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) { return new NonBlockingReadAction<>(task, null); }
}
