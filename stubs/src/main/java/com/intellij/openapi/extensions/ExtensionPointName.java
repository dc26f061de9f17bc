// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** An extension point by name; its extensions are the ones that code registers. */
public final class ExtensionPointName<T> {
  private static final Map<String, List<Object>> registered = new ConcurrentHashMap<>();
  private final String name;

  public ExtensionPointName(String name) { this.name = name; }

  private List<Object> list() { return registered.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()); }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() { return (List<T>)List.copyOf(list()); }

  public void registerExtension(T extension) { list().add(extension); }

  public void registerExtension(T extension, Disposable parentDisposable) {
    list().add(extension);
    Disposer.register(parentDisposable, () -> list().remove(extension));
  }

  @Override public String toString() { return name; }
}
