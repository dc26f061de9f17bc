// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files by name under the base folders of the scope's project (of all open projects when the scope has none),
 * from a walk of each folder that is done again once a folder in it has changed.
 */
public final class FilenameIndex {
  private static final Map<Path, Index> INDEXES = new ConcurrentHashMap<>();

  private FilenameIndex() { }

  public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
    Set<VirtualFile> result = new LinkedHashSet<>();
    // Unlike the platform, which looks names up in its file index over the scope's content and
    // libraries, this stub walks each project base folder on disk, so a file outside those
    // folders, a library file among them, is never found.
    for (Path root : roots(scope.getProject())) {
      for (Path p : index(root).byName.getOrDefault(name, List.of())) {
        VirtualFile f = LocalFileSystem.getInstance().findFileByNioFile(p);
        if (f != null && scope.contains(f)) result.add(f);
      }
    }
    return result;
  }

  private static List<Path> roots(Project project) {
    List<Path> roots = new ArrayList<>();
    for (Project p : project != null ? new Project[]{project} : ProjectManager.getInstance().getOpenProjects()) {
      if (p.getBasePath() != null) roots.add(Path.of(p.getBasePath()).toAbsolutePath().normalize());
    }
    return roots;
  }

  private static Index index(Path root) {
    Index index = INDEXES.get(root);
    if (index == null || !index.isUpToDate()) {
      index = new Index(root);
      INDEXES.put(root, index);
    }
    return index;
  }

  private static final class Index {
    final Map<String, List<Path>> byName = new HashMap<>();
    final Map<Path, Long> folders = new HashMap<>();

    Index(Path root) {
      try {
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
          @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            folders.put(dir, attrs.lastModifiedTime().toMillis());
            return FileVisitResult.CONTINUE;
          }
          @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            add(file);
            return FileVisitResult.CONTINUE;
          }
          @Override public FileVisitResult visitFileFailed(Path file, IOException e) { return FileVisitResult.CONTINUE; }
        });
      } catch (IOException ignored) { }
    }

    private void add(Path p) {
      if (p.getFileName() != null) byName.computeIfAbsent(p.getFileName().toString(), k -> new ArrayList<>()).add(p);
    }

    boolean isUpToDate() {
      for (Map.Entry<Path, Long> e : folders.entrySet()) {
        try {
          if (Files.getLastModifiedTime(e.getKey()).toMillis() != e.getValue()) return false;
        } catch (IOException ex) {
          return false;
        }
      }
      return true;
    }
  }
}
