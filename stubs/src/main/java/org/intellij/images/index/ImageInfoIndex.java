// Stand-in for the host IDE's images plugin (org.intellij.images.index.ImageInfoIndex): reads the file, no index.
package org.intellij.images.index;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.intellij.images.fileTypes.ImageFileTypeManager;
import org.intellij.images.util.ImageInfo;
import org.intellij.images.util.ImageInfoReader;

public final class ImageInfoIndex {
  private ImageInfoIndex() { }

  /** Null for a file that is no readable image. */
  public static ImageInfo getInfo(VirtualFile file, Project project) {
    if (file == null || !file.isValid() || !ImageFileTypeManager.getInstance().isImage(file)) return null;
    try {
      return ImageInfoReader.getInfo(file.contentsToByteArray());
    } catch (Exception e) {
      return null;
    }
  }
}
