// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String name;
  private CharSequence content;
  private long modificationStamp;

  public LightVirtualFile(String name, CharSequence content) {
    this.name = name;
    this.content = content;
    this.modificationStamp = System.currentTimeMillis();
  }

  public CharSequence getContent() { return content; }
  public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
    this.content = content;
    modificationStamp++;
  }

  @Override public String getName() { return name; }
  @Override public String getPath() { return "/" + name; }
  @Override public String getUrl() { return "mock://" + getPath(); }
  @Override public VirtualFile getParent() { return null; }
  @Override public VirtualFile[] getChildren() { return EMPTY_ARRAY; }
  @Override public boolean isDirectory() { return false; }
  @Override public boolean isValid() { return true; }
  /**
   * The content is always encoded as UTF-8 here, whatever charset the file has; the platform
   * encodes with the file's charset.
   */
  @Override public byte[] contentsToByteArray() { return content.toString().getBytes(StandardCharsets.UTF_8); }
  @Override public long getLength() { return contentsToByteArray().length; }
  @Override public long getTimeStamp() { return modificationStamp; }
}
