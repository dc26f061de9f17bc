// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.util;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ModificationTracker;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts, per language, the files whose PSI was built again because their content changed. */
public final class PsiModificationTracker implements ModificationTracker {
  private static final Map<Project, PsiModificationTracker> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
  private final Map<Language, AtomicLong> counts = new ConcurrentHashMap<>();
  private final AtomicLong total = new AtomicLong();

  public static PsiModificationTracker getInstance(Project project) {
    return INSTANCES.computeIfAbsent(project, p -> new PsiModificationTracker());
  }

  @Override public long getModificationCount() { return total.get(); }

  public ModificationTracker forLanguages(Condition<? super Language> condition) {
    return () -> {
      long sum = 0;
      for (Map.Entry<Language, AtomicLong> e : counts.entrySet()) if (condition.value(e.getKey())) sum += e.getValue().get();
      return sum;
    };
  }

  public void incCounter(Language language) {
    total.incrementAndGet();
    if (language != null) counts.computeIfAbsent(language, l -> new AtomicLong()).incrementAndGet();
  }
}
