// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiFileNode;
import com.intellij.psi.util.PsiModificationTracker;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The PSI of a project's files: the same PsiFile for a file until its content on disk changes. */
public final class PsiManager {
  private static final Map<Project, PsiManager> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
  private final Project project;
  private final Map<VirtualFile, Entry> files = new ConcurrentHashMap<>();

  private record Entry(PsiFileNode psi, long stamp, long length) { }

  private PsiManager(Project project) { this.project = project; }

  public static PsiManager getInstance(Project project) {
    synchronized (INSTANCES) {
      INSTANCES.keySet().removeIf(p -> p != null && p.isDisposed());
      return INSTANCES.computeIfAbsent(project, PsiManager::new);
    }
  }

  public PsiFile findFile(VirtualFile file) {
    if (file == null || !file.isValid() || file.isDirectory()) return null;
    long stamp = file.getModificationStamp(), length = file.getLength();
    Entry e = files.get(file);
    if (e != null && e.stamp == stamp && e.length == length) return e.psi;
    synchronized (this) {
      e = files.get(file);
      if (e != null && e.stamp == stamp && e.length == length) return e.psi;
      PsiFileNode psi = PsiFileFactory.create(file.getName(), project, null, file, LoadTextUtil.loadText(file).toString());
      if (e != null) reload(file);
      files.put(file, new Entry(psi, stamp, length));
      return psi;
    }
  }

  /** Drops the file's PSI, so that it is built again from the file's content. */
  synchronized void reload(VirtualFile file) {
    Entry e = files.remove(file);
    if (e == null) return;
    e.psi.invalidate();
    PsiModificationTracker.getInstance(project).incCounter(e.psi.getLanguage());
  }
}
