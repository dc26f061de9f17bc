// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

fun <T> Promise<T>.asCompletableFuture(): CompletableFuture<T> {
  val future = CompletableFuture<T>()
  onSuccess { future.complete(it) }.onError { future.completeExceptionally(it) }
  return future
}
