package nebula.core.config.platforms;

import com.intellij.psi.xml.XmlTag;

import java.util.List;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a collection of platforms in the model.
 */
public class Platforms extends ModelTagElement {
  /**
   * Tag name of the root element. It is registered in PlatformsModelOwner's provider map under
   * this key.
   */
  @NonNls public static final String PLATFORMS = "platforms";

  /**
   * Returns a factory for creating objects of the Platforms class.
   *
   * @return The ElementProvider for the Platforms class.
   */
  public static ModelRootOwner.ElementProvider<XmlTag, Platforms> factory() {
    return Platforms::new;
  }

  /**
   * Constructs a new Platforms object.
   *
   * @param owner       The model root owner.
   * @param parent      The parent model tag element.
   * @param productName The name of the product.
   * @param baseElement The base XML tag.
   */
  public Platforms(@NotNull ModelRootOwner owner,
                   @Nullable ModelTagElement parent,
                   @Nullable String productName,
                   @NotNull XmlTag baseElement) {
    super(owner, parent, productName, baseElement);
  }

  /**
   * Returns the list of platforms.
   *
   * @return The list of platforms.
   */
  public List<Platform> getPlatformsList() {
    // Skips children that are not Platform. Stream.toList returns an unmodifiable list, unlike the
    // mutable lists in Platform's getters.
    return getChildElementsAsList().stream().filter(x -> x instanceof Platform)
                                             .map(x -> (Platform)x)
                                             .toList();
  }

  /**
   * Accepts a visitor to visit this model element.
   *
   * @param visitor The visitor to accept.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    // Only a PlatformsVisitor gets visitPlatforms. Other visitors fall back to visitTagElement.
    if (visitor instanceof PlatformsModelOwner.PlatformsVisitor platformsVisitor) {
      platformsVisitor.visitPlatforms(this);
    }
    else {
      visitor.visitTagElement(this);
    }
  }
}
