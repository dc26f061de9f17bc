// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package org.jetbrains.concurrency;

public final class Promises {
  private Promises() { }

  public static <T> CancellablePromise<T> rejectedCancellablePromise(String error) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setError(error);
    return promise;
  }
}
