/*
 * Declares the "Writerside Instance" file type: XML content with the extension "tree", a localized
 * description and the XML icon. It always reads files as UTF-8, whatever their content declares.
 * One shared instance is exposed through INSTANCE.
 */
package com.intellij.writerside.nebula.filetype;

import com.intellij.icons.AllIcons;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;

import javax.swing.Icon;

import nebula.util.i18n.NebulaBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeFileType extends LanguageFileType {
  public static final LanguageFileType INSTANCE = new TreeFileType();
  @NonNls
  public static final String DEFAULT_EXTENSION = "tree";
  /**
   * Built from DEFAULT_EXTENSION, so it evaluates to ".tree" and follows any change to the base
   * extension.
   */
  public static final String DEFAULT_DOTTED_EXTENSION = '.' + DEFAULT_EXTENSION;

  private TreeFileType() {
    // The true flag makes this a secondary file type of XML rather than the language's primary
    // one.
    super(XMLLanguage.INSTANCE, true);
  }

  @NotNull
  @Override
  public String getName() {
    return "Writerside Instance";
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
    return NebulaBundle.message("lang.stardust.product.tree");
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

  @Override
  public Charset extractCharsetFromFileContent(@Nullable Project project, @Nullable VirtualFile file, @NotNull CharSequence content) {
    // Project, file and content are ignored, so every file of this type decodes as UTF-8, even one
    // whose XML declaration names another encoding.
    return Charset.forName("UTF-8");
  }
}
