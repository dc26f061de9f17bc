// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.ide.highlighter;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;

public class HtmlFileType extends LanguageFileType {
  public static final HtmlFileType INSTANCE = new HtmlFileType();

  private HtmlFileType() { super(HTMLLanguage.INSTANCE); }
  protected HtmlFileType(Language language) { super(language); }
  @Override public String getName() { return "HTML"; }
  @Override public String getDescription() { return "HTML"; }
  @Override public String getDefaultExtension() { return "html"; }
  @Override public Icon getIcon() { return null; }
}
