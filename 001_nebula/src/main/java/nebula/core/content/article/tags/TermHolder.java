package nebula.core.content.article.tags;

import com.intellij.openapi.util.Key;

import nebula.core.compiler.BuildDataKeys;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tag that may carry a glossary term: the element updaters store the definition of its "term"
 * attribute under the glossary tooltip key.
 */
public interface TermHolder {
  @Nullable <T> T getUserData(@NotNull Key<T> key);

  /**
   * The glossary definition of the term, or null when there is no term or the glossary lacks it.
   */
  default @Nullable String getTerm() {
    return getUserData(BuildDataKeys.Engine.GLOSSARY_TOOLTIP);
  }

  default boolean hasTerm() {
    return getTerm() != null;
  }
}
