// Stand-in for the host IDE's grammar plugin (com.intellij.grazie.text.TextProblem): one problem found in a text.
package com.intellij.grazie.text;

import com.intellij.openapi.util.TextRange;
import java.util.List;

/**
 * Concrete, with its messages passed in, whereas the platform's TextProblem is abstract and its
 * subclasses supply the messages.
 */
public class TextProblem {
  private final TextContent text;
  private final String shortMessage;
  private final String tooltipTemplate;
  private final List<TextRange> highlightRanges;

  public TextProblem(TextContent text, String shortMessage, String tooltipTemplate, List<TextRange> highlightRanges) {
    this.text = text;
    this.shortMessage = shortMessage;
    this.tooltipTemplate = tooltipTemplate;
    this.highlightRanges = List.copyOf(highlightRanges);
  }

  public TextContent getText() { return text; }
  public String getShortMessage() { return shortMessage; }
  public String getTooltipTemplate() { return tooltipTemplate; }
  public List<TextRange> getHighlightRanges() { return highlightRanges; }

  @Override public String toString() { return shortMessage + " " + highlightRanges; }
}
