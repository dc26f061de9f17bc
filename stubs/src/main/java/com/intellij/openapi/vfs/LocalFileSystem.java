// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();
  private final Map<Path, LocalFile> files = new ConcurrentHashMap<>();

  public static LocalFileSystem getInstance() { return INSTANCE; }

  public VirtualFile findFileByNioFile(Path path) {
    Path p = path.toAbsolutePath().normalize();
    return Files.exists(p) ? files.computeIfAbsent(p, LocalFile::new) : null;
  }
  public VirtualFile findFileByIoFile(File file) { return findFileByNioFile(file.toPath()); }

  private final class LocalFile extends VirtualFile {
    private final Path path;

    LocalFile(Path path) { this.path = path; }

    @Override public String getName() { Path n = path.getFileName(); return n == null ? path.toString() : n.toString(); }
    @Override public String getPath() { return path.toString().replace(File.separatorChar, '/'); }
    @Override public VirtualFile getParent() { Path p = path.getParent(); return p == null ? null : findFileByNioFile(p); }
    @Override public boolean isDirectory() { return Files.isDirectory(path); }
    /**
     * Asks the disk on each call, so a deleted file turns invalid at once; IntelliJ's VFS sees a
     * deletion only after a refresh.
     */
    @Override public boolean isValid() { return Files.exists(path, LinkOption.NOFOLLOW_LINKS) || Files.exists(path); }
    @Override public boolean isInLocalFileSystem() { return true; }
    @Override public Path toNioPath() { return path; }
    @Override public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }
    @Override public long getLength() { try { return Files.size(path); } catch (IOException e) { return 0; } }
    @Override public long getTimeStamp() {
      try { return Files.getLastModifiedTime(path).toMillis(); } catch (IOException e) { return 0; }
    }
    @Override public VirtualFile findChild(String name) {
      if (!isDirectory() || name.contains("/") || name.contains(File.separator)) return null;
      return findFileByNioFile(path.resolve(name));
    }
    @Override public VirtualFile[] getChildren() {
      if (!isDirectory()) return EMPTY_ARRAY;
      try (Stream<Path> list = Files.list(path)) {
        return list.sorted().map(LocalFileSystem.this::findFileByNioFile).filter(f -> f != null).toArray(VirtualFile[]::new);
      } catch (IOException e) {
        return EMPTY_ARRAY;
      }
    }
  }
}
