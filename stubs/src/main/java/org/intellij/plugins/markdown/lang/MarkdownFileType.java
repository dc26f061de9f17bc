// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang;

import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;

public final class MarkdownFileType extends LanguageFileType {
  public static final MarkdownFileType INSTANCE = new MarkdownFileType();

  private MarkdownFileType() { super(MarkdownLanguage.INSTANCE); }
  @Override public String getName() { return "Markdown"; }
  @Override public String getDescription() { return "Markdown"; }
  @Override public String getDefaultExtension() { return "md"; }
  @Override public Icon getIcon() { return null; }
}
