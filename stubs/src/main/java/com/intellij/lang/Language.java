// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.lang;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A language, registered by its ID when created. */
public abstract class Language {
  private static final Map<String, Language> REGISTERED = new ConcurrentHashMap<>();
  private static final Map<Language, LanguageFileType> FILE_TYPES = new ConcurrentHashMap<>();
  private static volatile boolean builtIns;
  private final String id;
  private final Language base;

  protected Language(String id, String... mimeTypes) { this(null, id, mimeTypes); }

  protected Language(Language base, String id, String... mimeTypes) {
    this.base = base;
    this.id = id;
    REGISTERED.putIfAbsent(id, this);
  }

  /** Loads the languages and file types that this stand-in always has. */
  private static void ensureBuiltIns() {
    if (builtIns) return;
    builtIns = true;
    for (Object o : new Object[]{XmlFileType.INSTANCE, HtmlFileType.INSTANCE, PlainTextFileType.INSTANCE}) o.hashCode();
    try {
      Class.forName("org.intellij.plugins.markdown.lang.MarkdownFileType");
    } catch (ClassNotFoundException ignored) { }
  }

  public static Language findLanguageByID(String id) {
    ensureBuiltIns();
    return id == null ? null : REGISTERED.get(id);
  }

  public static Collection<Language> getRegisteredLanguages() {
    ensureBuiltIns();
    return new ArrayList<>(REGISTERED.values());
  }

  /** Called by a file type that is the primary one of its language. */
  public static void associate(Language language, LanguageFileType fileType) { FILE_TYPES.putIfAbsent(language, fileType); }

  public String getDisplayName() { return id; }
  public boolean isKindOf(Language other) {
    for (Language l = this; l != null; l = l.base) if (l == other) return true;
    return false;
  }

  public LanguageFileType getAssociatedFileType() {
    ensureBuiltIns();
    return FILE_TYPES.get(this);
  }

  @Override public String toString() { return "Language: " + id; }
}
