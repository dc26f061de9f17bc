package nebula.core.config.platforms;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpModuleKt;
import nebula.core.project.HelpSolution;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Model owner for platforms configuration.
 */
public class PlatformsModelOwner extends ModelRootOwner<Platforms> {
  /**
   * Visitor for platform-related model elements.
   */
  public static abstract class PlatformsVisitor extends ModelVisitor {
    /**
     * Visits a Platform element.
     *
     * @param element The Platform element.
     */
    public void visitPlatform(Platform element) {
      // Each default delegates to visitTagElement, so a subclass overrides only the element kinds
      // it cares about.
      visitTagElement(element);
    }

    /**
     * Visits a Platforms element.
     *
     * @param element The Platforms element.
     */
    public void visitPlatforms(Platforms element) {
      visitTagElement(element);
    }

    /**
     * Visits a Prefix element.
     *
     * @param element The Prefix element.
     */
    public void visitPrefix(Prefix element) {
      visitTagElement(element);
    }

    public void visitUseKeymaps(UseKeymaps useKeymaps) {
      visitTagElement(useKeymaps);
    }

  }

  /**
   * Maps XML tag names to factories. Map.ofEntries rejects duplicate keys at class load, and the
   * map is immutable.
   */
  private final static Map<String, ElementProvider> CLASS_MAP = Map.ofEntries(
    Map.entry(Platform.PLATFORM, Platform.factory()),
    Map.entry(UseKeymaps.USE_KEYMAPS, UseKeymaps.factory()),
    Map.entry(Platforms.PLATFORMS, Platforms.factory()),
    Map.entry(Prefix.PREFIX, Prefix.factory())
  );

  /**
   * Constructs a new PlatformsModelOwner.
   *
   * @param helpModule The help module.
   */
  public PlatformsModelOwner(@NotNull HelpModule helpModule) {
    // The file name is fixed, and the file is located through searchBuildConfigurationFile for
    // this module.
    super(helpModule,
          () -> "platforms.xml",
          () -> HelpModuleKt.searchBuildConfigurationFile(helpModule, "platforms.xml"));
  }

  /**
   * Returns a map of shortcut mappings for the given product.
   *
   * @param product The product name.
   * @return A map of shortcut mappings.
   */
  @NotNull
  public Map<String, Set<Pair<Pattern, String>>> getShortcutMappings(@NotNull String product) {
    HelpSolution helpSolution = getHelpSolution();
    Platforms platforms = getRoot(product);
    // Returns an empty map, with nothing cached, when the product has no root or no platform
    // entries.
    if ((null != platforms) && !platforms.getPlatformsList().isEmpty()) {
      List<Platform> platformsList = platforms.getPlatformsList();
      // The key includes the product, so each product gets its own cache entry.
      @NonNls Key<Map<String, Set<Pair<Pattern, String>>>> key = helpSolution.getDataCache().getUniqueKey("stardust.product.shortcut.mappings." + product);
      // Collectors.toMap throws IllegalStateException if two platforms share an id.
      return helpSolution.getDataCache().putData(() -> platformsList.stream().collect(Collectors.toMap(Platform::getId, Platform::getMappings)), key);
    }
    return Collections.emptyMap();
  }

  /**
   * @see ModelRootOwner#getAdditionalElementProviders()
   */
  @Override
  @NotNull
  public Map<String, ElementProvider> getAdditionalElementProviders() {
    return CLASS_MAP;
  }
}
