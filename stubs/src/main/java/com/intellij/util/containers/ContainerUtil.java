// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.util.Function;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** Null arrays count as empty. */
public final class ContainerUtil {
  private ContainerUtil() { }

  /**
   * The platform's ContainerUtil iterates array arguments directly, so a null array there throws a
   * NullPointerException instead of acting as empty.
   */
  private static <T> List<T> asList(T[] array) { return array == null ? List.of() : Arrays.asList(array); }

  public static <T> T find(Iterable<? extends T> iterable, Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return t;
    return null;
  }
  public static <T> T find(T[] array, Condition<? super T> condition) { return find(asList(array), condition); }

  public static <T> boolean exists(Iterable<? extends T> iterable, Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return true;
    return false;
  }
  public static <T> boolean exists(T[] array, Condition<? super T> condition) { return exists(asList(array), condition); }

  public static <T> List<T> filter(Iterable<? extends T> iterable, Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : iterable) if (condition.value(t)) result.add(t);
    return result;
  }
  public static <T> List<T> filter(T[] array, Condition<? super T> condition) { return filter(asList(array), condition); }

  public static <T, V> List<V> map(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) result.add(mapping.fun(t));
    return result;
  }
  public static <T, V> List<V> map(T[] array, Function<? super T, ? extends V> mapping) { return map(asList(array), mapping); }

  public static <T, V> List<V> mapNotNull(Iterable<? extends T> iterable, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      V v = mapping.fun(t);
      if (v != null) result.add(v);
    }
    return result;
  }
  public static <T, V> List<V> mapNotNull(T[] array, Function<? super T, ? extends V> mapping) { return mapNotNull(asList(array), mapping); }

  public static <T> List<T> filterIsInstance(Collection<?> collection, Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    for (Object o : collection) if (aClass.isInstance(o)) result.add(aClass.cast(o));
    return result;
  }

  /**
   * This returns a new mutable ArrayList copy, whereas the platform's concat returns a read-only
   * list.
   */
  public static <T> List<T> concat(List<? extends T> list1, List<? extends T> list2) {
    List<T> result = new ArrayList<>(list1);
    result.addAll(list2);
    return result;
  }

  /**
   * Like concat here, this builds a new mutable ArrayList, where the platform's append gives a
   * read-only list.
   */
  @SafeVarargs
  public static <T> List<T> append(List<? extends T> list, T... values) {
    List<T> result = new ArrayList<>(list);
    result.addAll(asList(values));
    return result;
  }

  public static <T> T getFirstItem(Collection<? extends T> items) {
    if (items == null) return null;
    Iterator<? extends T> it = items.iterator();
    return it.hasNext() ? it.next() : null;
  }

  public static <T> void addIfNotNull(Collection<? super T> result, T element) {
    if (element != null) result.add(element);
  }
}
