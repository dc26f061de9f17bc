// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppExecutorUtil {
  private static final AtomicInteger counter = new AtomicInteger();
  private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "ApplicationPool-" + counter.incrementAndGet());
    t.setDaemon(true);
    return t;
  });

  private AppExecutorUtil() { }

  public static ExecutorService getAppExecutorService() { return POOL; }
}
