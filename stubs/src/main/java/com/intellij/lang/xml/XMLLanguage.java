// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.lang.xml;

import com.intellij.lang.Language;

public class XMLLanguage extends Language {
  public static final XMLLanguage INSTANCE = new XMLLanguage();

  private XMLLanguage() { super("XML", "application/xml", "text/xml"); }
  protected XMLLanguage(Language base, String id, String... mimeTypes) { super(base, id, mimeTypes); }
}
