/*
 * Declares the package-private "Writerside List" file type: XML content with the default extension
 * "list", a localized description and the standard XML icon, reached through the shared INSTANCE.
 */
package com.intellij.writerside.nebula.filetype;

import com.intellij.icons.AllIcons;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class ListFileType extends LanguageFileType {
  public static final LanguageFileType INSTANCE = new ListFileType();
  @NonNls
  public static final String DEFAULT_EXTENSION = "list";

  private ListFileType() {
    // The true flag marks this as a secondary file type of XML, so XML's own file type stays
    // primary for the language.
    super(XMLLanguage.INSTANCE, true);
  }

  @NotNull
  @Override
  public String getName() {
    // The name is a fixed literal rather than a bundle message, and getDisplayName returns the
    // same string.
    return "Writerside List";
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return getName();
  }

  @NotNull
  @Override
  public String getDescription() {
    return NebulaBundle.message("lang.stardust.project.items.list.file");
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return AllIcons.FileTypes.Xml;
  }

}
