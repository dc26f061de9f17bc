// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vfs.pointers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

/** Pointers find their file again by path on each access; they stop pointing once their parent is disposed. */
public final class VirtualFilePointerManager {
  private static final VirtualFilePointerManager INSTANCE = new VirtualFilePointerManager();

  public static VirtualFilePointerManager getInstance() { return INSTANCE; }

  public VirtualFilePointer create(VirtualFile file, Disposable parent, VirtualFilePointerListener listener) {
    Pointer pointer = new Pointer(file);
    Disposer.register(parent, pointer);
    return pointer;
  }

  private static final class Pointer implements VirtualFilePointer, Disposable {
    private final VirtualFile original;
    private volatile boolean disposed;

    Pointer(VirtualFile original) { this.original = original; }

    @Override public VirtualFile getFile() {
      if (disposed) return null;
      if (!original.isInLocalFileSystem()) return original.isValid() ? original : null;
      return LocalFileSystem.getInstance().findFileByNioFile(original.toNioPath());
    }
    @Override public String getUrl() { return original.getUrl(); }
    @Override public String getPresentableUrl() { return original.getPresentableUrl(); }
    @Override public String getFileName() { return original.getName(); }
    @Override public boolean isValid() { return !disposed; }
    @Override public void dispose() { disposed = true; }
  }
}
