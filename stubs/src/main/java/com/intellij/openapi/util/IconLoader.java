// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {
  private IconLoader() { }

  /** An icon from the class's resources, loaded on first use; empty where the resource is missing. */
  public static Icon getIcon(String path, Class<?> aClass) {
    return new Icon() {
      private Icon icon;

      private synchronized Icon icon() {
        if (icon == null) {
          URL url = aClass.getResource(path.startsWith("/") ? path : "/" + path);
          icon = url == null ? new ImageIcon() : new ImageIcon(url);
        }
        return icon;
      }

      @Override public void paintIcon(Component c, Graphics g, int x, int y) { icon().paintIcon(c, g, x, y); }
      @Override public int getIconWidth() { return icon().getIconWidth(); }
      @Override public int getIconHeight() { return icon().getIconHeight(); }
      @Override public String toString() { return path; }
    };
  }
}
