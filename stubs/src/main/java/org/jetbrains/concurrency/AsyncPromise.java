// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package org.jetbrains.concurrency;

import com.intellij.openapi.diagnostic.Logger;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/** A promise over a CompletableFuture; handlers run on the completing thread, or at once when it is already done. */
public class AsyncPromise<T> implements CancellablePromise<T> {
  private static final Logger LOG = Logger.getInstance(AsyncPromise.class);
  private final CompletableFuture<T> future;
  private CompletableFuture<?> tail;

  public AsyncPromise() { this(new CompletableFuture<>()); }
  private AsyncPromise(CompletableFuture<T> future) {
    this.future = future;
    tail = future;
  }

  static Throwable unwrap(Throwable t) {
    while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) t = t.getCause();
    return t;
  }

  public boolean setResult(T result) { return future.complete(result); }
  public boolean setError(Throwable error) { return future.completeExceptionally(error); }
  /**
   * The message is wrapped in a plain RuntimeException, whereas the IDE's AsyncPromise wraps it in
   * its MessageError.
   */
  public boolean setError(String message) { return setError(new RuntimeException(message)); }

  /** Handlers run one after another in the order they were added. */
  private synchronized AsyncPromise<T> addHandler(BiConsumer<T, Throwable> handler) {
    tail = tail.handle((ignored, ignoredError) -> {
      T result = null;
      Throwable error = null;
      try {
        result = future.join();
      } catch (CompletionException | CancellationException e) {
        error = unwrap(e);
      }
      try {
        handler.accept(result, error);
      } catch (Throwable t) {
        LOG.error("Promise handler failed", t);
      }
      return null;
    });
    return this;
  }

  @Override public AsyncPromise<T> onSuccess(Consumer<? super T> handler) {
    return addHandler((r, e) -> { if (e == null) handler.accept(r); });
  }

  @Override public AsyncPromise<T> onError(Consumer<? super Throwable> handler) {
    return addHandler((r, e) -> { if (e != null) handler.accept(e); });
  }

  @Override public AsyncPromise<T> onProcessed(Consumer<? super T> handler) {
    return addHandler((r, e) -> handler.accept(e == null ? r : null));
  }

  @Override public <R> Promise<R> then(Function<? super T, ? extends R> done) {
    return new AsyncPromise<>(future.thenApply(done));
  }

  @Override public <R> Promise<R> thenAsync(Function<? super T, ? extends Promise<R>> done) {
    AsyncPromise<R> result = new AsyncPromise<>();
    future.whenComplete((r, e) -> {
      if (e != null) { result.setError(unwrap(e)); return; }
      try {
        done.apply(r).onSuccess(result::setResult).onError(result::setError);
      } catch (Throwable t) {
        result.setError(t);
      }
    });
    return result;
  }

  @Override public void cancel() { cancel(true); }
  @Override public boolean cancel(boolean mayInterruptIfRunning) { return future.cancel(mayInterruptIfRunning); }
  @Override public boolean isCancelled() { return future.isCancelled(); }
  @Override public boolean isDone() { return future.isDone(); }
  @Override public T get() throws InterruptedException, ExecutionException { return future.get(); }
  @Override public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return future.get(timeout, unit);
  }
}
