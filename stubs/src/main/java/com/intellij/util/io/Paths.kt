// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await as awaitFuture
import kotlinx.coroutines.runInterruptible

fun Path.createDirectories(): Path = Files.createDirectories(this)

suspend fun <T> Future<T>.await(): T =
  if (this is CompletableFuture<T>) awaitFuture() else runInterruptible(Dispatchers.IO) { get() }
