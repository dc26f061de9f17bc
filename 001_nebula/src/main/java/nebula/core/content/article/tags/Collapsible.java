package nebula.core.content.article.tags;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * A block the reader can fold: collapsible="true" makes it foldable, and default-state="expanded"
 * shows it open; any other state starts collapsed.
 */
public interface Collapsible {
  @NonNls String COLLAPSIBLE = "collapsible";
  @NonNls String DEFAULT_STATE = "default-state";
  @NonNls String EXPANDED = "expanded";

  @Nullable String getProperty(@Nullable String name);

  default boolean isCollapsible() {
    return "true".equals(getProperty(COLLAPSIBLE));
  }

  default boolean isCollapsedByDefault() {
    return !EXPANDED.equals(getProperty(DEFAULT_STATE));
  }
}
