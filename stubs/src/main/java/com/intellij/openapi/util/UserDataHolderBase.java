// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
  private final Map<Key<?>, Object> data = new ConcurrentHashMap<>();
  private final Map<Key<?>, Object> copyable = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  private static <T> T get(Map<Key<?>, Object> map, Key<T> key) { Object v = map.get(key); return (T)v; }
  private static void put(Map<Key<?>, Object> map, Key<?> key, Object value) { if (value == null) map.remove(key); else map.put(key, value); }

  @Override public <T> T getUserData(Key<T> key) { return get(data, key); }
  @Override public <T> void putUserData(Key<T> key, T value) { put(data, key, value); }
  public <T> T getCopyableUserData(Key<T> key) { return get(copyable, key); }
  public <T> void putCopyableUserData(Key<T> key, T value) { put(copyable, key, value); }
  /**
   * Merges into the target's copyable entries, keeping its other keys; IntelliJ replaces the
   * target's whole copyable map.
   */
  public void copyCopyableDataTo(UserDataHolderBase target) { target.copyable.putAll(copyable); }
}
