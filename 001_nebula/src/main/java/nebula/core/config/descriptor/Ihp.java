/*
 * Root element of a help module descriptor model. Each query filters either its direct children or
 * all descendants by element class, then returns a typed list or the first match. The module name
 * and dependencies come from the first HelpModuleProperties child. Default properties are derived
 * from the first Settings element and held in a LazyValue. IhpModelOwner registers this class for
 * the ihp tag.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpModule;
import nebula.util.LazyValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Ihp extends ModelTagElement {
  @NonNls public static final String IHP = "ihp";
  @NonNls public static final String VERSION = "version";
  @NonNls public static final String WEB_PATH = "web-path";

  /**
   * Only a method reference is passed here, so the field initializer does not call
   * computeDefaultProperties itself; LazyValue decides when that method runs.
   */
  private final LazyValue<List<DefaultProperty>> myDefaultProperties = LazyValue.create(this::computeDefaultProperties);

  public Ihp(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Products are direct children only. Stream.toList returns an unmodifiable list, unlike the
   * Collectors.toList results below, which make no such guarantee.
   */
  public @NotNull List<Product> getProducts() {
    return getChildElementsAsList().stream()
      .filter(e -> e instanceof Product)
      .map(e -> (Product)e)
      .toList();
  }

  public @Nullable String getModuleName() {
    final var props = getProperties();
    return props == null ? null : props.getName();
  }

  /**
   * Returns an empty list when there is no module element. Otherwise it returns one HelpModule per
   * depends-on entry, in the order getDependencies returns them, each resolved through getModule.
   */
  public @NotNull List<HelpModule> getDependsOnModules() {
    final var props = getProperties();
    if(props == null) return Collections.emptyList();
    return ContainerUtil.map(props.getDependencies(), d -> d.getModule());
  }

  /**
   * If several module elements exist, only the first counts and the rest are ignored.
   */
  private @Nullable HelpModuleProperties getProperties() {
    final var props = getChildren(HelpModuleProperties.class);
    return props.isEmpty() ? null : props.get(0);
  }

  /**
   * Unlike getProducts, this searches all descendants, so images elements at any depth are
   * included.
   */
  public @NotNull List<Images> getImages() {
    return getDescendantElementsAsList().stream().filter(e -> e instanceof Images).map(e -> (Images)e).collect(Collectors.toList());
  }

  public @NotNull List<Topics> getTopics() {
    return getDescendantElementsAsList().stream().filter(e -> e instanceof Topics).map(e -> (Topics)e).collect(Collectors.toList());
  }

  /**
   * The first descendant BuildConfigurationSource with a non-null folder name wins. Sources whose
   * name is null are skipped rather than ending the search: if the first gives null and the second
   * gives "cfg", the result is "cfg". The result is null when none has a name.
   */
  public @Nullable String getCustomBuildConfigurationFolder() {
    return getDescendantElementsAsList().stream()
      .map(e -> ObjectUtils.tryCast(e, BuildConfigurationSource.class))
      .filter(Objects::nonNull)
      .map(BuildConfigurationSource::getConfigFolderName)
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }

  /**
   * Picks the first images element that has a web-path property, or null if none does.
   */
  public @Nullable Images getImagesWithPublication() {
    return ContainerUtil.find(getImages(), i -> i.hasProperty(WEB_PATH));
  }

  /**
   * Returns the first Snippets in descendant order and ignores any later ones; getSettings below
   * follows the same rule for Settings.
   */
  public @Nullable Snippets getSnippets() {
    return getDescendantElementsAsList().stream()
      .filter(e -> e instanceof Snippets)
      .map(e -> (Snippets)e)
      .findFirst()
      .orElse(null);
  }

  public @Nullable Settings getSettings() {
    return getDescendantElementsAsList().stream()
      .filter(e -> e instanceof Settings)
      .map(e -> (Settings)e)
      .findFirst()
      .orElse(null);
  }

  public @NotNull List<DefaultProperty> getDefaultProperties() {
    return myDefaultProperties.getValue();
  }

  /**
   * Takes the descendants of the first Settings element whose name is default-property and
   * converts each through DefaultProperty.fromModelTagElement. Elements it maps to null are
   * dropped. With no Settings element the result is an empty list.
   */
  private List<DefaultProperty> computeDefaultProperties() {
    return Optional.ofNullable(getSettings())
      .map(Settings::getDescendantElementsAsList)
      .orElse(Collections.emptyList())
      .stream()
      .filter(it -> "default-property".equals(it.getElementName()))
      .map(DefaultProperty::fromModelTagElement)
      .filter(Objects::nonNull)
      .toList();
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitIhp(this);
  }
}
