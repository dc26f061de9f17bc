// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.util;

/** A value kept in a holder's user data under a key of its own. */
public interface CachedValue<T> {
  T getValue();
}
