// Stand-in for the host IDE's grammar plugin (com.intellij.grazie.text.TextExtractor): the plain text of a PSI element.
package com.intellij.grazie.text;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import java.util.List;
import java.util.Set;

public final class TextExtractor {
  private TextExtractor() { }

  /** The element's text as one content; empty when the domains leave plain text out or the text is blank. */
  public static List<TextContent> findTextsAt(PsiElement psi, Set<TextContent.TextDomain> domains) {
    String text = psi.getText();
    if (!domains.contains(TextContent.TextDomain.PLAIN_TEXT) || text == null || text.isBlank()) return List.of();
    int s = 0, e = text.length();
    while (Character.isWhitespace(text.charAt(s))) s++;
    while (Character.isWhitespace(text.charAt(e - 1))) e--;
    TextRange range = new TextRange(s, e).shiftRight(psi.getTextRange().getStartOffset());
    return List.of(new TextContent(psi.getContainingFile(), text.substring(s, e), List.of(range)));
  }
}
