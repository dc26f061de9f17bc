// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.ide.highlighter;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;

public final class XmlFileType extends LanguageFileType implements DomSupportEnabled {
  public static final XmlFileType INSTANCE = new XmlFileType();

  private XmlFileType() { super(XMLLanguage.INSTANCE); }
  @Override public String getName() { return "XML"; }
  @Override public String getDescription() { return "XML"; }
  @Override public String getDefaultExtension() { return "xml"; }
  @Override public Icon getIcon() { return null; }
}
