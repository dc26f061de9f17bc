// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  void cancel();
  boolean isCanceled();
  void setText(String text);
  String getText();
  double getFraction();
  void setFraction(double fraction);

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }
}
