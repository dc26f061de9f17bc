/*
 * Loads the build-script.xml model for a help module and maps its "artifact" and "instance" tags
 * to Artifact and ProductScript, so lookups return typed elements. The file is located by
 * HelpModuleKt.searchBuildConfigurationFile. getProductScript then searches the loaded tree for
 * one product.
 */
package nebula.core.config.buildscript;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpModuleKt;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuildScript extends ModelRootOwner<ModelTagElement> {
  /**
   * Keys are tag names paired with constructors of the matching element classes; Map.ofEntries
   * makes the map immutable and rejects duplicate keys.
   */
  public static final Map<String, ElementProvider> CLASS_MAP = Map.ofEntries(
    Map.entry("artifact", (ElementProvider<XmlTag, Artifact>) Artifact::new),
    Map.entry("instance", (ElementProvider<XmlTag, ProductScript>) ProductScript::new)
  );

  @NonNls public static final String BUILD_SCRIPT_XML = "build-script.xml";

  public BuildScript(@NotNull final HelpModule helpModule) {
    // Both arguments are lambdas, so the file name and file lookup run only when the base class
    // invokes them, not here.
    super(helpModule, () -> BuildScript.BUILD_SCRIPT_XML, () -> HelpModuleKt.searchBuildConfigurationFile(helpModule, BUILD_SCRIPT_XML));
  }

  @Override
  public @NotNull Map<String, ElementProvider> getAdditionalElementProviders() {
    return CLASS_MAP;
  }

  /**
   * Searches all descendants of the root, not only direct children, and returns the first
   * ProductScript whose id equals productKey. It returns null when there is no root or no match.
   * The predicate checks the type, so the cast only ever sees a ProductScript or null.
   */
  public @Nullable ProductScript getProductScript(@NotNull String productKey) {
    ModelTagElement root = getRoot();
    if(root == null) return null;
    return (ProductScript) ContainerUtil.find(root.getDescendantElementsAsList(), element -> element instanceof ProductScript && productKey.equals(element.getId()));
  }
}
