// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableConsumer<T, E extends Throwable> {
  void consume(T t) throws E;
}
