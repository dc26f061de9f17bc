// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface Application extends Disposable {
  void runReadAction(Runnable action);
  <T> T runReadAction(Computable<T> computation);
  <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computation) throws E;
  void runWriteAction(Runnable action);
  <T> T runWriteAction(Computable<T> computation);
  <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computation) throws E;
  boolean isReadAccessAllowed();
  boolean isWriteAccessAllowed();
  boolean isDispatchThread();
  void assertIsDispatchThread();
  boolean isUnitTestMode();
  Future<?> executeOnPooledThread(Runnable action);
  <T> Future<T> executeOnPooledThread(Callable<T> action);
  <T> T getService(Class<T> serviceClass);
}
