/*
 * Maps a model element to a topic id. A TocElement with a topic property uses that topic name,
 * with a trailing ".topic" or ".md" extension cut off; any other element uses its own id.
 */
package nebula.core.config.toc;

import com.intellij.openapi.util.text.StringUtil;

import nebula.core.config.product.TocElement;
import nebula.core.model.ModelBaseElement;

import org.jetbrains.annotations.NotNull;

/**
 * Generator of topic ID from a given toc-element
 */
@FunctionalInterface
public interface HelpTocIdProvider {

  @NotNull
  String getIdOfElement(@NotNull ModelBaseElement modelBaseElement);

  class DefaultHelpTocIdProvider implements HelpTocIdProvider {
    @Override
    public @NotNull String getIdOfElement(@NotNull ModelBaseElement element) {
      if (element instanceof TocElement && ((TocElement)element).hasProperty("topic")) {
        String elementId = ((TocElement)element).getTopic();
        // substringBeforeLast cuts at the last dot, so "a.b.topic" becomes "a.b" and "intro.md"
        // becomes "intro". Other extensions are kept.
        if (elementId.endsWith(".topic") || elementId.endsWith(".md")) {
          return StringUtil.substringBeforeLast(elementId, ".");
        }
        return elementId;
      }
      return element.getId();
    }
  }
}
