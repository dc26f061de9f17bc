// Stand-in for the host IDE's images plugin (org.intellij.images.fileTypes): image files by javax.imageio suffix or SVG.
package org.intellij.images.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import java.util.Set;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public final class ImageFileTypeManager {
  private static final ImageFileTypeManager INSTANCE = new ImageFileTypeManager();
  private final Set<String> extensions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

  private ImageFileTypeManager() {
    extensions.addAll(Set.of(ImageIO.getReaderFileSuffixes()));
    extensions.add("svg");
  }

  public static ImageFileTypeManager getInstance() { return INSTANCE; }

  /**
   * Decides by extension alone, matched without regard to case against the javax.imageio reader
   * suffixes plus svg; the IDE's ImageFileTypeManager goes by the file's registered file type
   * instead.
   */
  public boolean isImage(VirtualFile file) {
    String ext = file.getExtension();
    return !file.isDirectory() && ext != null && extensions.contains(ext);
  }
}
