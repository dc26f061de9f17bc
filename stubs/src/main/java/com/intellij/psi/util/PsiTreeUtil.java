// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PsiTreeUtil {
  private PsiTreeUtil() { }

  /** The direct children of the class, or null when there are none. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T[] getChildrenOfType(PsiElement element, Class<T> aClass) {
    List<T> list = getChildrenOfTypeAsList(element, aClass);
    return list.isEmpty() ? null : list.toArray((T[])Array.newInstance(aClass, list.size()));
  }

  /**
   * This stub reads children from getChildren(), while the platform's PsiTreeUtil walks
   * getFirstChild() and then getNextSibling(), so results can differ for elements whose
   * getChildren() omits some children.
   */
  public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(PsiElement element, Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    if (element != null) for (PsiElement c : element.getChildren()) if (aClass.isInstance(c)) result.add(aClass.cast(c));
    return result;
  }

  @SafeVarargs
  public static <T extends PsiElement> List<T> getChildrenOfAnyType(PsiElement element, Class<? extends T>... classes) {
    List<T> result = new ArrayList<>();
    if (element != null) {
      for (PsiElement c : element.getChildren()) {
        for (Class<? extends T> k : classes) {
          if (k.isInstance(c)) {
            result.add(k.cast(c));
            break;
          }
        }
      }
    }
    return result;
  }

  public static <T extends PsiElement> T getChildOfType(PsiElement element, Class<T> aClass) {
    if (element != null) for (PsiElement c : element.getChildren()) if (aClass.isInstance(c)) return aClass.cast(c);
    return null;
  }

  /** The first descendant of the class, depth first, the element itself not included. */
  public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass) {
    if (element == null) return null;
    for (PsiElement c : element.getChildren()) {
      if (aClass.isInstance(c)) return aClass.cast(c);
      T found = findChildOfType(c, aClass);
      if (found != null) return found;
    }
    return null;
  }

  /** All descendants of the class in document order, the element itself not included. */
  public static <T extends PsiElement> Collection<T> findChildrenOfType(PsiElement element, Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    collect(element, aClass, result);
    return result;
  }

  private static <T extends PsiElement> void collect(PsiElement element, Class<? extends T> aClass, List<T> result) {
    if (element == null) return;
    for (PsiElement c : element.getChildren()) {
      if (aClass.isInstance(c)) result.add(aClass.cast(c));
      collect(c, aClass, result);
    }
  }

  public static <T extends PsiElement> T getPrevSiblingOfType(PsiElement element, Class<T> aClass) {
    for (PsiElement e = element == null ? null : element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
      if (aClass.isInstance(e)) return aClass.cast(e);
    }
    return null;
  }
}
