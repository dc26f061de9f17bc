// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PlainTextPsiFile;
import com.intellij.psi.impl.PsiFileNode;
import com.intellij.psi.impl.xml.XmlPsiImpl;
import java.util.Set;
import org.intellij.plugins.markdown.lang.MarkdownLanguage;
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownFile;

/** Builds PSI from text: the XML tree for XML-based languages and files, the Markdown tree for Markdown, else plain text. */
public final class PsiFileFactory {
  private static final Set<String> XML_EXTENSIONS = Set.of("xml", "topic", "tree", "cfg", "ihp", "list", "html", "htm", "xhtml", "svg", "xsd", "xsl");
  private static final Set<String> HTML_EXTENSIONS = Set.of("topic", "html", "htm", "xhtml");
  private static final Set<String> MARKDOWN_EXTENSIONS = Set.of("md", "markdown");
  private final Project project;

  private PsiFileFactory(Project project) { this.project = project; }

  public static PsiFileFactory getInstance(Project project) { return new PsiFileFactory(project); }

  public PsiFile createFileFromText(String name, Language language, CharSequence text) {
    return create(name, project, language, null, text.toString());
  }

  /**
   * A non-language file type is ignored and the name's extension picks the tree; IntelliJ builds
   * the file for that type.
   */
  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
    return create(name, project, fileType instanceof LanguageFileType t ? t.getLanguage() : null, null, text.toString());
  }

  public PsiFile createFileFromText(Language language, CharSequence text) {
    LanguageFileType type = language.getAssociatedFileType();
    return createFileFromText("dummy." + (type == null ? "txt" : type.getDefaultExtension()), language, text);
  }

  static PsiFileNode create(String name, Project project, Language language, VirtualFile file, String text) {
    int dot = name.lastIndexOf('.');
    String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    Language lang = language != null ? language : byExtension(ext);
    if (lang == null) lang = XML_EXTENSIONS.contains(ext) ? XMLLanguage.INSTANCE : MARKDOWN_EXTENSIONS.contains(ext) ? MarkdownLanguage.INSTANCE : PlainTextLanguage.INSTANCE;
    // Any other language has no parser here: the extension picks a Markdown, XML or plain-text
    // tree, e.g. a JSON language named "a.md" gives a MarkdownFile; IntelliJ uses that language's
    // parser.
    boolean understood = lang == PlainTextLanguage.INSTANCE || lang == MarkdownLanguage.INSTANCE || lang.isKindOf(XMLLanguage.INSTANCE);
    if (lang == MarkdownLanguage.INSTANCE || !understood && MARKDOWN_EXTENSIONS.contains(ext)) return new MarkdownFile(name, project, file, text);
    if (lang.isKindOf(XMLLanguage.INSTANCE) || !understood && XML_EXTENSIONS.contains(ext)) {
      boolean html = lang.isKindOf(HTMLLanguage.INSTANCE) || HTML_EXTENSIONS.contains(ext);
      return XmlPsiImpl.XmlFileImpl.parse(name, project, lang, file, text, html);
    }
    return new PlainTextPsiFile(name, project, lang, file, text);
  }

  private static Language byExtension(String ext) {
    if (ext.isEmpty()) return null;
    for (Language l : Language.getRegisteredLanguages()) {
      LanguageFileType t = l.getAssociatedFileType();
      if (t != null && ext.equalsIgnoreCase(t.getDefaultExtension())) return l;
    }
    return null;
  }
}
