// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in a holder's user data, one per provider class or given key, computed again once the modification count of one
 * of their dependencies has changed.
 */
public final class CachedValuesManager {
  private static final CachedValuesManager INSTANCE = new CachedValuesManager();
  private static final Map<Class<?>, Key<?>> KEYS = new ConcurrentHashMap<>();

  /**
   * The project argument is ignored, and one manager serves every project here; the platform keeps
   * one manager per project.
   */
  public static CachedValuesManager getManager(Project project) { return INSTANCE; }

  public static <T> T getCachedValue(PsiElement psi, CachedValueProvider<T> provider) { return INSTANCE.getCachedValue((UserDataHolder)psi, provider); }

  public static <T> T getCachedValue(PsiElement psi, Key<CachedValue<T>> key, CachedValueProvider<T> provider) {
    return INSTANCE.getCachedValue((UserDataHolder)psi, key, provider);
  }

  @SuppressWarnings("unchecked")
  public <T> T getCachedValue(UserDataHolder holder, CachedValueProvider<T> provider) {
    Key<?> key = KEYS.computeIfAbsent(provider.getClass(), c -> Key.create("CachedValue:" + c.getName()));
    return getCachedValue(holder, (Key<CachedValue<T>>)key, provider);
  }

  private <T> T getCachedValue(UserDataHolder holder, Key<CachedValue<T>> key, CachedValueProvider<T> provider) {
    if (holder.getUserData(key) instanceof Cached<T> cached && cached.isUpToDate()) return cached.value;
    CachedValueProvider.Result<T> result = provider.compute();
    if (result == null) return null;
    holder.putUserData(key, new Cached<>(result.getValue(), result.getDependencyItems()));
    return result.getValue();
  }

  private static final class Cached<T> implements CachedValue<T> {
    final T value;
    final Object[] dependencies;
    final long[] stamps;

    Cached(T value, Object[] dependencies) {
      this.value = value;
      this.dependencies = dependencies;
      stamps = new long[dependencies.length];
      for (int i = 0; i < dependencies.length; i++) stamps[i] = stamp(dependencies[i]);
    }

    @Override public T getValue() { return value; }

    boolean isUpToDate() {
      for (int i = 0; i < dependencies.length; i++) {
        long s = stamp(dependencies[i]);
        if (s == Long.MIN_VALUE || s != stamps[i]) return false;
      }
      return true;
    }

    /** The dependency's modification count; MIN_VALUE for a PSI element that is gone. */
    static long stamp(Object dependency) {
      if (dependency instanceof ModificationTracker t) return t.getModificationCount();
      if (dependency instanceof PsiElement e) {
        PsiFile f = e.isValid() ? e.getContainingFile() : null;
        return f == null ? Long.MIN_VALUE : f.getModificationStamp();
      }
      if (dependency instanceof VirtualFile f) return f.getModificationStamp();
      // Any other kind, a Document among them, gives a fixed 0 here and so never makes the value
      // stale; the platform tracks a document by its modification stamp.
      return 0;
    }
  }
}
