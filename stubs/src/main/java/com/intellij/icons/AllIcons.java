// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;
import javax.swing.Icon;

public final class AllIcons {
  private AllIcons() { }

  public static final class FileTypes {
    private FileTypes() { }

    public static final Icon Xml = IconLoader.getIcon("/fileTypes/xml.svg", AllIcons.class);
  }
}
