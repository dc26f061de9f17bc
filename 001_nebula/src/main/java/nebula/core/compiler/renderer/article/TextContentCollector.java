/*
 * Stores the text of each "topic" tag, with leading and trailing whitespace stripped, as one
 * string in a list under COLLECTOR_KEY, so repeated texts are kept and stay in encounter order.
 */
package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.Collection;

import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;

import org.jetbrains.annotations.NotNull;

public class TextContentCollector extends BuildDataCollector<String> {

  public static final Key<String> COLLECTOR_KEY = Key.create(TextContentCollector.class.getName());

  protected TextContentCollector(@NotNull AbstractRenderer renderer) {
    super(renderer);
  }


  @Override
  protected @NotNull Collection<String> dataStorageFactory() {
    return new ArrayList<>();
  }

  @Override
  protected boolean acceptsElement(@NotNull ModelBaseElement element) {
    return (element instanceof ModelTagElement && element.getElementName().equals("topic"));
  }

  @Override
  protected void extractAndStoreData(@NotNull ModelBaseElement element) {
    // strip() removes Unicode whitespace at both ends, not only ASCII spaces; inner whitespace is
    // kept as getTextPresentation returns it.
    store(((ModelTagElement) element).getTextPresentation().strip());
  }

  @Override
  public @NotNull Key<String> getCollectorKey() {
    return COLLECTOR_KEY;
  }
}
