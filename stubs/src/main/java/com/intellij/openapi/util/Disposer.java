// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> parents = new IdentityHashMap<>();
  private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

  private Disposer() { }

  /**
   * A parent that is already disposed is accepted here and never disposes the child, where
   * IntelliJ throws.
   */
  public static synchronized void register(Disposable parent, Disposable child) {
    Disposable old = parents.put(child, parent);
    if (old != null) children.get(old).remove(child);
    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
  }

  public static synchronized boolean isDisposed(Disposable d) { return disposed.contains(d); }

  public static CheckedDisposable newCheckedDisposable() {
    return new CheckedDisposable() {
      private volatile boolean isDisposed;
      @Override public boolean isDisposed() { return isDisposed; }
      @Override public void dispose() { isDisposed = true; }
    };
  }

  public static void dispose(Disposable d) {
    List<Disposable> kids;
    synchronized (Disposer.class) {
      if (!disposed.add(d)) return;
      kids = children.remove(d);
      Disposable parent = parents.remove(d);
      if (parent != null && children.containsKey(parent)) children.get(parent).remove(d);
    }
    if (kids != null) {
      for (int i = kids.size() - 1; i >= 0; i--) {
        synchronized (Disposer.class) { parents.remove(kids.get(i)); }
        dispose(kids.get(i));
      }
    }
    d.dispose();
  }
}
