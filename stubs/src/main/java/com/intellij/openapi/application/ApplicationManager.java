// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.concurrency.AppExecutorUtil;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class ApplicationManager {
  private static final Application APPLICATION = new Impl();

  private ApplicationManager() { }

  public static Application getApplication() { return APPLICATION; }

  /** Read and write actions run at once on the calling thread; the application has no dispatch thread of its own. */
  private static final class Impl implements Application {
    private final ThreadLocal<Integer> writeDepth = ThreadLocal.withInitial(() -> 0);
    private final ServiceContainer services = new ServiceContainer(null, this);

    /**
     * No read lock is taken here, whereas the platform's read action holds one and waits for a
     * running write action to finish.
     */
    @Override public void runReadAction(Runnable action) { action.run(); }
    @Override public <T> T runReadAction(Computable<T> computation) { return computation.compute(); }
    @Override public <T, E extends Throwable> T runReadAction(ThrowableComputable<T, E> computation) throws E {
      return computation.compute();
    }
    @Override public void runWriteAction(Runnable action) { runWriteAction((Computable<Object>)() -> { action.run(); return null; }); }
    @Override public <T> T runWriteAction(Computable<T> computation) { return runWriteAction((ThrowableComputable<T, RuntimeException>)computation::compute); }
    /**
     * Only counts the nesting depth for isWriteAccessAllowed; the platform also takes the write
     * lock.
     */
    @Override public <T, E extends Throwable> T runWriteAction(ThrowableComputable<T, E> computation) throws E {
      writeDepth.set(writeDepth.get() + 1);
      try {
        return computation.compute();
      } finally {
        writeDepth.set(writeDepth.get() - 1);
      }
    }
    @Override public boolean isReadAccessAllowed() { return true; }
    @Override public boolean isWriteAccessAllowed() { return writeDepth.get() > 0; }
    /**
     * Always false, so assertIsDispatchThread always throws; the platform checks the current
     * thread instead.
     */
    @Override public boolean isDispatchThread() { return false; }
    @Override public void assertIsDispatchThread() {
      if (!isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only");
    }
    @Override public boolean isUnitTestMode() { return false; }
    @Override public Future<?> executeOnPooledThread(Runnable action) { return AppExecutorUtil.getAppExecutorService().submit(action); }
    @Override public <T> Future<T> executeOnPooledThread(Callable<T> action) { return AppExecutorUtil.getAppExecutorService().submit(action); }
    @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }
    @Override public void dispose() { services.dispose(); }
  }
}
