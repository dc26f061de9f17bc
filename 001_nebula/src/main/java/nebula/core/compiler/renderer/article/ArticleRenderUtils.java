package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.text.StringUtil;

import java.util.function.Function;

import nebula.core.compiler.CompilerUtilKt;
import nebula.core.compiler.GenerationInput;
import nebula.core.config.product.TocElement;
import nebula.core.content.article.Article;
import nebula.core.content.article.tags.CommercialLabelHolder;
import nebula.core.model.ModelTagElement;
import nebula.util.i18n.NebulaBundle;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArticleRenderUtils {

  /**
   * Null for any element that is not a CommercialLabelHolder.
   */
  public static @Nullable String getAvailability(final @NotNull ModelTagElement tagElement) {
    String availability = null;
    if (tagElement instanceof CommercialLabelHolder) {
      availability = ((CommercialLabelHolder)tagElement).getAvailability();
    }
    return availability;
  }

  /**
   * Null, empty or whitespace-only input gives "" rather than null.
   */
  public static @NotNull String capitalize(final @Nullable String str) {
    return StringUtil.isEmptyOrSpaces(str) ? "" : StringUtil.capitalize(str);
  }

  /**
   * Escapes only these four characters and leaves single quotes as they are. Existing entities are
   * escaped again: "&amp;" becomes "&amp;amp;".
   */
  public static @Nullable String escapeHtml_Naive(@Nullable String string) {
    return string == null ? null :
           string
             .replace("&", "&amp;")
             .replace("<", "&lt;")
             .replace(">", "&gt;")
             .replace("\"", "&quot;");
  }

  @Contract(pure = true, value = "null -> null; !null -> !null")
  public static @Nullable String escapeHtml(@Nullable String string) {
    // Keeps named entities already in the text instead of escaping them a second time.
    return ArticleRenderUtils.escapePotentiallyEscapedText(string);
  }
  /**
   * Same as {@link StringEscapeUtils#escapeHtml4(String)}, but doesn't replace HTML entities.
   * Use this function when you don't want to escape entities that has already been escaped or shouldn't be escaped.
   */
  @Contract(pure = true, value = "null -> null; !null -> !null")
  public static @Nullable String escapePotentiallyEscapedText(@Nullable String text) {
    if (text == null) { return null; }
    // Without an ampersand no entity can be present, so the whole text is escaped in one pass.
    if (!text.contains("&")) { return StringEscapeUtils.escapeHtml4(text); }

    // Split before and after every named entity so each entity is its own part. Example:
    // "a&amp;<b" becomes "a", "&amp;", "<b", which joins to "a&amp;&lt;b".
    String[] parts = text.split(KEEP_SEPARATORS_HTML_ENTITY);

    StringBuilder result = new StringBuilder();
    for (String next : parts) {
      // Only a part that is a whole named entity is appended unchanged.
      if (next.matches(HTML_ENTITY)) {
        result.append(next);
      }
      else {
        result.append(StringEscapeUtils.escapeHtml4(next));
      }
    }

    return result.toString();
  }

  public static boolean isNotEmptyString(@Nullable String s) {
    return !StringUtil.isEmptyOrSpaces(s);
  }

  public record FileNameAndTitle(@Nullable String webName, @NotNull String title) { }

  /**
   * Null when there is no next TOC element or its article or root can't be resolved.
   */
  public static @Nullable FileNameAndTitle getNextFileNameAndTitle(@NotNull GenerationInput generationInput, @NotNull TocElement currentToc) {
    TocElement nextToc = generationInput.findNextToc(currentToc);
    return nextToc == null ? null : getFileNameAndTitleForToc(generationInput, nextToc, NebulaBundle.message("render.next.article"));
  }

  public static @Nullable FileNameAndTitle getPrevFileNameAndTitle(@NotNull GenerationInput generationInput, @NotNull TocElement currentToc) {
    TocElement prevToc = generationInput.findPrevToc(currentToc);
    return prevToc == null ? null : getFileNameAndTitleForToc(generationInput, prevToc, NebulaBundle.message("render.previous.article"));
  }

  private static @Nullable FileNameAndTitle getFileNameAndTitleForToc(@NotNull GenerationInput generationInput, @NotNull TocElement tocElement, @Nls @NotNull String labelWhenNoTitle) {
    // A TOC element without a topic gives no link target.
    if (tocElement.getTopic() == null) return null;

    // When the generation input has no entry for the topic, the article is resolved from the TOC
    // element's origin instead.
    Article article = generationInput.findArticleForId(tocElement.getTopic());
    if (article == null) {
      tocElement.getOwner().getHelpSolution();
      article = CompilerUtilKt.articleFromOrigin(tocElement, tocElement.getTopic());
      assert article == null: "Generation input is somehow missing the article for " + tocElement.getTopic() + ": " + article;
    }
    if (article == null || article.getRoot() == null) return null;
    String title = escapeHtml(article.getRoot().getTitle());
    // The title is escaped first. A blank result falls back to the localized label, which is not
    // escaped.
    if (StringUtil.isEmptyOrSpaces(title)) title = labelWhenNoTitle;
    return new FileNameAndTitle(generationInput.findWebName(article.getId()), title);
  }

  public static @NotNull String getPdfId(@NotNull ModelTagElement tagElement) {
    // Example: container file "intro.topic" and id "setup" give "intro.topic-setup".
    return tagElement.getContainerFile().getName() + "-" + tagElement.getId();
  }

  /**
   * Matches named entities such as "&amp;" only. Numeric forms like "&#38;" don't match and get
   * escaped.
   */
  @NonNls
  private static final String HTML_ENTITY = "&[a-zA-Z]\\w*;";

  /**
   * Builds a zero-width pattern: a lookbehind and a lookahead around the regexp, so String.split
   * keeps the matched separators as separate elements.
   */
  @NonNls
  private static final Function<String, String> KEEP_SEPARATORS_SPLITTER =
    (regexp) -> "((?<=(" + regexp + "))|(?=(" + regexp + ")))";
  @NonNls
  private static final String KEEP_SEPARATORS_HTML_ENTITY = KEEP_SEPARATORS_SPLITTER.apply(HTML_ENTITY);

}
