// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Disposer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;

/** Runs the task on the executor; the promise is cancelled when the expiring disposable goes, and checkCanceled then throws in the task. */
public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> task;
  private final Disposable expire;

  NonBlockingReadAction(Callable<? extends T> task, Disposable expire) {
    this.task = task;
    this.expire = expire;
  }

  /**
   * Replaces the earlier expiring disposable, where IntelliJ adds one more; only the last parent
   * cancels here.
   */
  public NonBlockingReadAction<T> expireWith(Disposable parent) { return new NonBlockingReadAction<>(task, parent); }

  public CancellablePromise<T> submit(Executor executor) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    EmptyProgressIndicator indicator = new EmptyProgressIndicator();
    promise.onError(e -> indicator.cancel());
    if (expire != null) {
      if (Disposer.isDisposed(expire)) {
        promise.cancel();
        return promise;
      }
      Disposable child = promise::cancel;
      Disposer.register(expire, child);
      promise.onProcessed(r -> Disposer.dispose(child));
    }
    executor.execute(() -> {
      if (promise.isDone()) return;
      try {
        // Runs without a read lock and is never restarted by a write action, unlike IntelliJ.
        promise.setResult(ProgressManager.getInstance().runProcess(() -> {
          try {
            return task.call();
          } catch (Exception e) {
            throw new WrappedException(e);
          }
        }, indicator));
      } catch (WrappedException e) {
        promise.setError(e.getCause());
      } catch (Throwable t) {
        promise.setError(t);
      }
    });
    return promise;
  }

  private static final class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) { super(cause); }
  }
}
