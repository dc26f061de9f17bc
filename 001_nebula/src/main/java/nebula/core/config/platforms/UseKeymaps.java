package nebula.core.config.platforms;

import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.stream.Collectors;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the use-keymaps tag in the model.
 */
public class UseKeymaps extends ModelTagElement {

  /**
   * Returns a factory for creating UseKeymaps instances.
   *
   * @return The factory for creating UseKeymaps instances.
   */
  public static ModelRootOwner.ElementProvider<XmlTag, UseKeymaps> factory() {
    // Constructor reference matching ElementProvider. It is registered under USE_KEYMAPS in
    // PlatformsModelOwner.
    return UseKeymaps::new;
  }

  /**
   * Tag name used as the key in PlatformsModelOwner's provider map.
   */
  @NonNls public static final String USE_KEYMAPS = "use-keymaps";

  /**
   * Constructs a new UseKeymaps object.
   *
   * @param owner       The model root owner.
   * @param parent      The model tag element parent.
   * @param productName The product name.
   * @param baseElement The base XML tag.
   */
  public UseKeymaps(@NotNull ModelRootOwner owner,
                    @Nullable ModelTagElement parent,
                    @Nullable String productName,
                    @NotNull XmlTag baseElement) {
    super(owner, parent, productName, baseElement);
  }

  /**
   * Returns a list of keymaps associated with this UseKeymaps instance.
   *
   * @return A list of keymap names.
   */
  @NotNull
  public List<String> getKeymaps() {
    // Passes no separator to splitToNameStream, unlike the ";" used for platform mappings. Builds
    // a fresh mutable list on each call.
    return Utils.splitToNameStream(getTextContent(), null).collect(Collectors.toList());
  }

  @Override
  public void accept(ModelVisitor visitor) {
    // Only a PlatformsVisitor gets visitUseKeymaps. Other visitors fall back to visitTagElement.
    if (visitor instanceof PlatformsModelOwner.PlatformsVisitor platformsVisitor) {
      platformsVisitor.visitUseKeymaps(this);
    }
    else {
      visitor.visitTagElement(this);
    }
  }
}
