// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.Computable;

/** Runs processes under an indicator bound to the current thread; checkCanceled throws once it is cancelled. */
public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  public static ProgressManager getInstance() { return INSTANCE; }

  public static void checkCanceled() {
    ProgressIndicator indicator = CURRENT.get();
    if (indicator != null) indicator.checkCanceled();
  }

  public void runProcess(Runnable process, ProgressIndicator indicator) {
    runProcess(() -> { process.run(); return null; }, indicator);
  }

  public <T> T runProcess(Computable<T> process, ProgressIndicator indicator) {
    ProgressIndicator old = CURRENT.get();
    CURRENT.set(indicator);
    try {
      return process.compute();
    } finally {
      if (old == null) CURRENT.remove(); else CURRENT.set(old);
    }
  }
}
