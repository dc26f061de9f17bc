// Stand-in for the host IDE's images plugin (org.intellij.images.util.ImageInfo): an image's size in pixels.
package org.intellij.images.util;

public class ImageInfo {
  public final int width;
  public final int height;

  public ImageInfo(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
