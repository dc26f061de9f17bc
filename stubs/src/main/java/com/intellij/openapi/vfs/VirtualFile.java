// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtilRt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract String getName();
  public abstract String getPath();
  public abstract VirtualFile getParent();
  public abstract VirtualFile[] getChildren();
  public abstract boolean isDirectory();
  public abstract boolean isValid();
  public abstract byte[] contentsToByteArray() throws IOException;
  public abstract long getTimeStamp();
  public abstract long getLength();

  public String getUrl() { return "file://" + getPath(); }
  public String getPresentableUrl() { return getPath(); }
  public boolean exists() { return isValid(); }
  public boolean isInLocalFileSystem() { return false; }
  /**
   * Uses the disk time, so changes within one clock tick keep the same stamp; IntelliJ raises a
   * counter on each change.
   */
  public long getModificationStamp() { return getTimeStamp(); }
  /**
   * Always UTF-8; IntelliJ gives the file's detected or configured charset.
   */
  public Charset getCharset() { return StandardCharsets.UTF_8; }
  public Path toNioPath() { throw new UnsupportedOperationException("Not a local file: " + this); }
  public InputStream getInputStream() throws IOException { return new ByteArrayInputStream(contentsToByteArray()); }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public String getNameWithoutExtension() { return FileUtilRt.getNameWithoutExtension(getName()); }

  public VirtualFile findChild(String name) {
    for (VirtualFile child : getChildren()) if (child.getName().equals(name)) return child;
    return null;
  }

  public VirtualFile findFileByRelativePath(String relPath) {
    VirtualFile file = this;
    for (String part : relPath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }

  @Override public String toString() { return getClass().getSimpleName() + ": " + getPresentableUrl(); }
}
