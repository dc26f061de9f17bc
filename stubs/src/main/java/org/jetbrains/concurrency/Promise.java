// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package org.jetbrains.concurrency;

import java.util.function.Consumer;
import java.util.function.Function;

public interface Promise<T> {
  Promise<T> onSuccess(Consumer<? super T> handler);
  Promise<T> onError(Consumer<? super Throwable> handler);
  /** The handler gets the result, or null when the promise is rejected. */
  Promise<T> onProcessed(Consumer<? super T> handler);
  <R> Promise<R> then(Function<? super T, ? extends R> done);
  <R> Promise<R> thenAsync(Function<? super T, ? extends Promise<R>> done);
}
