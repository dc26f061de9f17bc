// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util.concurrency;

import java.util.function.Supplier;

/** Computes its value once under a lock. */
public final class SynchronizedClearableLazy<T> implements Supplier<T> {
  private final Supplier<? extends T> initializer;
  private T value;
  private boolean computed;

  public SynchronizedClearableLazy(Supplier<? extends T> initializer) { this.initializer = initializer; }

  @Override
  public synchronized T get() {
    if (!computed) {
      value = initializer.get();
      computed = true;
    }
    return value;
  }
}
