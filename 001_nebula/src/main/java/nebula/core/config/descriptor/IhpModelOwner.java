/*
 * Loads a help module's descriptor file into an Ihp-rooted model. DescriptorSearch provides the
 * file name and file, and a tag-name map turns each descriptor tag into its typed element class.
 * It also finds a product declaration by its tree file and reports the id generator mode through a
 * Kotlin helper.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;

import nebula.core.model.IdGeneratorMode;
import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IhpModelOwner extends ModelRootOwner<Ihp> {
  /**
   * Maps each tag name to an element constructor, while build-config uses the ready-made
   * BuildConfigurationSource.FACTORY. This map sends "instance" to Product, whereas BuildScript's
   * own map sends the same tag to ProductScript.
   */
  private static final Map<String, ElementProvider> CLASS_MAP = Map.ofEntries(
    Map.entry("instance", (ElementProvider<XmlTag, Product>) Product::new),
    Map.entry("ihp", (ElementProvider<XmlTag, Ihp>) Ihp::new),
    Map.entry("module", (ElementProvider<XmlTag, HelpModuleProperties>) HelpModuleProperties::new),
    Map.entry("images", (ElementProvider<XmlTag, Images>) Images::new),
    Map.entry("settings", (ElementProvider<XmlTag, Settings>) Settings::new),
    Map.entry("icon-cache", (ElementProvider<XmlTag, IconCache>) IconCache::new),
    Map.entry("video-cache", (ElementProvider<XmlTag, VideoCache>) VideoCache::new),
    Map.entry("keymap-cache", (ElementProvider<XmlTag, KeymapCache>) KeymapCache::new),
    Map.entry("propbundle-cache", (ElementProvider<XmlTag, PropBundleCache>) PropBundleCache::new),
    Map.entry("depends-on", (ElementProvider<XmlTag, HelpModuleDependency>) HelpModuleDependency::new),
    Map.entry("snippets", (ElementProvider<XmlTag, Snippets>) Snippets::new),
    Map.entry("topics", (ElementProvider<XmlTag, Topics>) Topics::new),
    Map.entry("build-config", BuildConfigurationSource.FACTORY)
  );

  @NonNls public static final String ID_GENERATOR_METHOD = "id-generator-method";

  @NonNls public static final String PROJECT_IHP = "project.ihp";
  @NonNls public static final String WRITERSIDE_CFG = "writerside.cfg";

  public static final List<String> DESCRIPTOR_FILENAMES = List.of(WRITERSIDE_CFG, PROJECT_IHP);

  public IhpModelOwner(@NotNull final HelpModule helpModule) {
    // The public constructor builds a DescriptorSearch rooted at the module's root; the protected
    // overload lets subclasses supply their own search.
    this(new DescriptorSearch(helpModule.getRoot()), helpModule);
  }

  protected IhpModelOwner(@NotNull DescriptorSearch search, @NotNull final HelpModule helpModule) {
    // The file name and file both come from the same search object, read through suppliers when
    // the base class calls them.
    super(helpModule, () -> search.getFilename(), () -> search.getVirtualFile());
  }

  @Override
  public @NotNull Map<String, ElementProvider> getAdditionalElementProviders() {
    return CLASS_MAP;
  }

  /**
   * Matches instance elements anywhere under the root whose src is exactly id + ".tree". For
   * example, id "guide" finds src="guide.tree" but not "Guide.tree". Returns null when there is no
   * root or no match.
   */
  public @Nullable ModelTagElement getProductDeclaration(@NotNull String id) {
    final String sought = id + ".tree";
    Ihp root = getRoot();
    return root != null ? ContainerUtil.find(
      root.getDescendantElementsByName("instance"),
      i -> sought.equals(i.getProperty("src"))) : null;
  }

  public @NotNull IdGeneratorMode getIdGeneratorMode() {
    return IhpModelOwnerKt.getIdGeneratorModeKt(this);
  }
}
