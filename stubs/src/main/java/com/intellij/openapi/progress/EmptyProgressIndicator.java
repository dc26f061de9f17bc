// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.progress;

/** An indicator that shows nothing but keeps its state. */
public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean canceled;
  private volatile String text;
  private volatile double fraction;

  @Override public void cancel() { canceled = true; }
  @Override public boolean isCanceled() { return canceled; }
  @Override public void setText(String text) { this.text = text; }
  @Override public String getText() { return text; }
  @Override public double getFraction() { return fraction; }
  @Override public void setFraction(double fraction) { this.fraction = fraction; }
}
