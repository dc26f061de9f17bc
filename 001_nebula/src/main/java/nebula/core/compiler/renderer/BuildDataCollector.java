/*
 * Base for collectors that gather data of type T while a renderer processes elements. process lets
 * only accepted elements through to extractAndStoreData, which calls store to add to the
 * collection made by dataStorageFactory. That collection's type decides order and duplicate rules,
 * and getStoredData shows it read-only.
 */
package nebula.core.compiler.renderer;

import com.intellij.openapi.util.Key;

import java.util.Collection;
import java.util.Collections;

import nebula.core.model.ModelBaseElement;

import org.jetbrains.annotations.NotNull;

public abstract class BuildDataCollector<T> {
  private final Collection<T> dataStorage;
  private final AbstractRenderer renderer;

  protected BuildDataCollector(@NotNull AbstractRenderer renderer) {
    this.renderer = renderer;
    // dataStorageFactory runs inside this constructor, before subclass fields are set, so it must
    // not depend on them.
    dataStorage = dataStorageFactory();
  }

  @NotNull
  public AbstractRenderer getRenderer() {
    return renderer;
  }

  protected final void store(T data) {
    dataStorage.add(data);
  }

  @NotNull
  protected abstract Collection<T> dataStorageFactory();

  protected abstract boolean acceptsElement(@NotNull ModelBaseElement element);

  protected final void process(@NotNull ModelBaseElement element) {
    if (acceptsElement(element)) {
      extractAndStoreData(element);
    }
  }

  @NotNull
  public final Collection<T> getStoredData() {
    return Collections.unmodifiableCollection(dataStorage);
  }

  protected abstract void extractAndStoreData(@NotNull ModelBaseElement element);

  @NotNull
  public abstract Key<T> getCollectorKey();
}
