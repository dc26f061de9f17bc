// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.lang.html;

import com.intellij.lang.Language;
import com.intellij.lang.xml.XMLLanguage;

public class HTMLLanguage extends XMLLanguage {
  public static final HTMLLanguage INSTANCE = new HTMLLanguage();

  private HTMLLanguage() { super(XMLLanguage.INSTANCE, "HTML", "text/html"); }
  protected HTMLLanguage(Language base, String id, String... mimeTypes) { super(base, id, mimeTypes); }
}
