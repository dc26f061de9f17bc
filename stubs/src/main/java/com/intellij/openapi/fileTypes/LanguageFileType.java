// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.Charset;

public abstract class LanguageFileType implements FileType {
  private final Language language;

  protected LanguageFileType(Language language) { this(language, false); }

  /** A secondary file type is not the one that its language gives as its associated file type. */
  protected LanguageFileType(Language language, boolean secondary) {
    this.language = language;
    if (!secondary) Language.associate(language, this);
  }

  public final Language getLanguage() { return language; }
  public Charset extractCharsetFromFileContent(Project project, VirtualFile file, CharSequence content) { return null; }
  @Override public String toString() { return getName(); }
}
