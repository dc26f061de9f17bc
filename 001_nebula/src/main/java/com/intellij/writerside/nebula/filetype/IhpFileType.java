/*
 * Registers an XML-based file type with no default extension, whose name, display name and
 * description all come from one localized bundle key and which uses the standard XML icon. One
 * shared instance is reached through INSTANCE.
 */
package com.intellij.writerside.nebula.filetype;

import com.intellij.icons.AllIcons;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NlsSafe;

import javax.swing.Icon;

import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class IhpFileType extends LanguageFileType {
  public static final LanguageFileType INSTANCE = new IhpFileType();

  /**
   * The constructor is private, so INSTANCE is the only object created here. The true flag marks
   * this as a secondary file type of the XML language, which leaves XML's own file type as the
   * primary one.
   */
  private IhpFileType() {
    super(XMLLanguage.INSTANCE, true);
  }

  @NotNull
  public String getName() {
    return NebulaBundle.message("lang.stardust.project.descriptor");
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return getName();
  }

  @NotNull
  public String getDescription() {
    return NebulaBundle.message("lang.stardust.project.descriptor");
  }

  @Override
  @NotNull
  @NlsSafe
  public String getDefaultExtension() {
    // An empty extension means this type offers no extension of its own.
    return "";
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Xml;
  }
}
