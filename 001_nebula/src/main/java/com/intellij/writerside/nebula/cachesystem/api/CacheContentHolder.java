package com.intellij.writerside.nebula.cachesystem.api;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the cached content; null while the file is missing.
 */
public interface CacheContentHolder<T> {
  @Nullable
  T getCacheContent();
}
