// Stand-in for the host IDE's grammar plugin (com.intellij.grazie.text.TextChecker): hands the text on to LanguageTool.
package com.intellij.grazie.text;

import com.intellij.openapi.util.TextRange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.languagetool.JLanguageTool;
import org.languagetool.Languages;
import org.languagetool.rules.RuleMatch;

public abstract class TextChecker {
  /**
   * A fixed list holding one en-US LanguageTool checker, whereas the platform's allCheckers gives
   * every checker registered through its extension point.
   */
  private static final List<TextChecker> CHECKERS = List.of(new LanguageToolChecker());

  public static List<TextChecker> allCheckers() { return CHECKERS; }

  public abstract Collection<? extends TextProblem> check(TextContent text);

  static final class LanguageToolChecker extends TextChecker {
    // JLanguageTool is not thread-safe; each thread gets its own.
    private final ThreadLocal<JLanguageTool> tool = ThreadLocal.withInitial(() -> new JLanguageTool(Languages.getLanguageForShortCode("en-US")));

    @Override
    public Collection<TextProblem> check(TextContent text) {
      List<RuleMatch> matches;
      try {
        matches = tool.get().check(text.toString());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      List<TextProblem> problems = new ArrayList<>();
      for (RuleMatch m : matches) {
        String message = m.getMessage().replaceAll("</?suggestion>", "'");
        String shortMessage = m.getShortMessage() == null || m.getShortMessage().isBlank() ? message : m.getShortMessage();
        List<String> replacements = m.getSuggestedReplacements();
        String tooltip = replacements.isEmpty() ? message
          : message + " Suggestions: " + String.join(", ", replacements.subList(0, Math.min(5, replacements.size())));
        problems.add(new TextProblem(text, shortMessage, tooltip, List.of(new TextRange(m.getFromPos(), m.getToPos()))));
      }
      return problems;
    }
  }
}
