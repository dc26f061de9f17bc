/*
 * Stores a UiPathControlInfo for each "ui-path" or "control" tag under COLLECTOR_KEY, in a list
 * that keeps encounter order and repeats.
 */
package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;

public class UiPathControlCollector extends BuildDataCollector<UiPathControlInfo> {

  public static final Key<UiPathControlInfo> COLLECTOR_KEY = Key.create(
      UiPathControlCollector.class.getName());

  private static final Set<String> ALLOWED_NAMES = Set.of("ui-path", "control");

  protected UiPathControlCollector(@NotNull AbstractRenderer renderer) {
    super(renderer);
  }

  @Override
  protected @NotNull Collection<UiPathControlInfo> dataStorageFactory() {
    return new ArrayList<>();
  }

  @Override
  protected boolean acceptsElement(@NotNull ModelBaseElement element) {
    // Only the element name decides, so these tags are collected wherever they sit, with no
    // no-index or module check.
    return element instanceof ModelTagElement && ALLOWED_NAMES.contains(element.getElementName());
  }

  @Override
  protected void extractAndStoreData(@NotNull ModelBaseElement element) {
    store(new UiPathControlInfo((ModelTagElement) element));
  }

  @Override
  public @NotNull Key<UiPathControlInfo> getCollectorKey() {
    return COLLECTOR_KEY;
  }
}
