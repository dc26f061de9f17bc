// Stand-in for the host IDE's Markdown plugin (org.intellij.plugins.markdown.*): written from its callers in this repo.
package org.intellij.plugins.markdown.lang;

import com.intellij.lang.Language;

public final class MarkdownLanguage extends Language {
  public static final MarkdownLanguage INSTANCE = new MarkdownLanguage();

  private MarkdownLanguage() { super("Markdown", "text/markdown"); }
}
