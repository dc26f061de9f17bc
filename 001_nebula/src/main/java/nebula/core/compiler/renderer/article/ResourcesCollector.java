/*
 * Collects the files behind res tags that point into the module's resource list, keyed by KEY. A
 * res tag's resource-id is looked up among the children of the owner module's resources root. That
 * entry's file property is then resolved in the tag's own module resource folder.
 */
package nebula.core.compiler.renderer.article;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collection;

import nebula.core.compiler.renderer.AbstractRenderer;
import nebula.core.compiler.renderer.BuildDataCollector;
import nebula.core.config.resources.Resources;
import nebula.core.model.ModelBaseElement;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NotNull;

public class ResourcesCollector extends BuildDataCollector<VirtualFile> {
  public static final Key<VirtualFile> KEY = Key.create(ResourcesCollector.class.getName());

  protected ResourcesCollector(@NotNull AbstractRenderer renderer) {
    super(renderer);
  }

  @Override
  protected @NotNull Collection<VirtualFile> dataStorageFactory() {
    return new ArrayList<>();
  }

  @Override
  protected boolean acceptsElement(@NotNull ModelBaseElement element) {
    return element.getElementName().equals("res");
  }

  @Override
  protected void extractAndStoreData(@NotNull ModelBaseElement element) {
    ModelTagElement modelTagElement = (ModelTagElement)element;
    // Each lookup step below returns without storing anything when its data is missing, so broken
    // references are skipped silently.
    if (!modelTagElement.hasProperty("resource-id")) return;
    Resources resources = modelTagElement.getOwner().getHelpModule().getResources().getRoot();
    if (resources == null) return;
    var resourceId = modelTagElement.getProperty("resource-id");
    ModelTagElement resource = resources.getChildElements().get(resourceId);
    if (resource == null || !resource.hasProperty("file")) return;
    HelpModule containingModule = modelTagElement.getContainingModule();
    // The path is resolved against the containing module's resources folder, which may differ from
    // the module whose resource list was consulted.
    VirtualFile resourceFile = containingModule.findFile(resource.getProperty("file"), containingModule.getResourcesFolder());
    if (resourceFile == null) return;
    store(resourceFile);
  }

  @Override
  public @NotNull Key<VirtualFile> getCollectorKey() {
    return KEY;
  }
}
