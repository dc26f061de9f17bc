/*
 * Stores an ArticleTitlesData for each chapter or procedure tag, in a list under COLLECTOR_KEY. An
 * element is taken only when it belongs to a help module and the root of its owning document has
 * no "no-index" child.
 */
package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.Key;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.content.article.tags.NoIndex;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NotNull;

public class TitlesCollector extends BuildDataCollector<ArticleTitlesData> {

  public static final Key<ArticleTitlesData> COLLECTOR_KEY = Key.create(
      TitlesCollector.class.getName()
  );

  private static final Set<String> ALLOWED_NAMES =
      Set.of("chapter", "procedure");

  protected TitlesCollector(@NotNull AbstractRenderer renderer) {
    super(renderer);
  }

  @Override
  protected @NotNull Collection<ArticleTitlesData> dataStorageFactory() {
    return new ArrayList<>();
  }

  @Override
  protected boolean acceptsElement(@NotNull ModelBaseElement element) {
    // Any other element name, or an element that is not a tag, is rejected before the module and
    // no-index checks run.
    if (element instanceof ModelTagElement
        && ALLOWED_NAMES.contains(element.getElementName())) {
      HelpModule containingModule = element.getContainingModule();
      if (containingModule == null) {
        return false;
      }

      // The check looks at the root of the owning document, not at the element, so one "no-index"
      // child excludes every chapter and procedure of that document; the cast requires that
      // element to be a NoIndex.
      NoIndex noIndex = (NoIndex) element.getOwner().getRoot().getFirstChildElementByName("no-index");
      return noIndex == null;
    }
    return false;
  }

  @Override
  protected void extractAndStoreData(@NotNull ModelBaseElement element) {
    store(new ArticleTitlesData((ModelTagElement) element));
  }

  @Override
  public @NotNull Key<ArticleTitlesData> getCollectorKey() {
    return COLLECTOR_KEY;
  }
}
