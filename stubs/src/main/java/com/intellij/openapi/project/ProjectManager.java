// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.UserDataHolderBase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Opens a folder on disk as a project: {@code ProjectManager.getInstance().loadAndOpenProject(folder)}. */
public final class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> open = new CopyOnWriteArrayList<>();

  private ProjectManager() { }

  public static ProjectManager getInstance() { return INSTANCE; }

  /**
   * Only checks that the folder exists; unlike IntelliJ, no project configuration inside it is
   * read.
   */
  public Project loadAndOpenProject(Path folder) {
    Path dir = folder.toAbsolutePath().normalize();
    if (!Files.isDirectory(dir)) throw new IllegalArgumentException("Not a folder: " + dir);
    Project project = new FolderProject(dir);
    open.add(project);
    return project;
  }

  public Project[] getOpenProjects() { return open.toArray(new Project[0]); }

  private final class FolderProject extends UserDataHolderBase implements Project {
    private final Path dir;
    private final ServiceContainer services;
    private volatile boolean disposed;

    FolderProject(Path dir) {
      this.dir = dir;
      services = new ServiceContainer(this, this);
    }

    @Override public String getName() { Path n = dir.getFileName(); return n == null ? dir.toString() : n.toString(); }
    @Override public String getBasePath() { return dir.toString().replace('\\', '/'); }
    @Override public <T> T getService(Class<T> serviceClass) {
      if (disposed) throw new IllegalStateException("Project is disposed: " + getName());
      return services.getService(serviceClass);
    }
    @Override public boolean isDisposed() { return disposed; }
    @Override public void dispose() {
      disposed = true;
      services.dispose();
      open.remove(this);
    }
    @Override public String toString() { return "Project(" + getBasePath() + ")"; }
  }
}
