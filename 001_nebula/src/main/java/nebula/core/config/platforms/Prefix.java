package nebula.core.config.platforms;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a prefix element in the model.
 */
public class Prefix extends ModelTagElement {

  /**
   * Tag name under which PlatformsModelOwner registers this element's factory.
   */
  @NonNls public static final String PREFIX = "prefix";

  /**
   * Gets the element provider for the Prefix class.
   *
   * @return the element provider
   */
  public static ModelRootOwner.ElementProvider<XmlTag, Prefix> factory() {
    return Prefix::new;
  }

  /**
   * Constructs a new Prefix object.
   *
   * @param owner the model root owner
   * @param parent the parent model tag
   * @param productName the product name
   * @param baseElement the XML tag element
   */
  public Prefix(@NotNull ModelRootOwner owner,
                @Nullable ModelTagElement parent,
                @Nullable String productName,
                @NotNull XmlTag baseElement) {
    super(owner, parent, productName, baseElement);
  }

  /**
   * Gets the prefix name.
   *
   * @return the prefix name
   */
  @Nullable
  public String getPrefixName() {
    // Read from the display-name attribute, so it is null when the attribute is absent.
    return getProperty("display-name");
  }

  /**
   * Checks if this prefix is the default.
   *
   * @return true if default, false otherwise
   */
  public boolean getDefault() {
    // Only the exact, case-sensitive text "true" counts. A missing attribute, "TRUE" or "yes" all
    // give false.
    return "true".equals(getProperty("default"));
  }

  @Override
  public void accept(ModelVisitor visitor) {
    // Only a PlatformsVisitor gets visitPrefix. Other visitors see a plain tag element.
    if (visitor instanceof PlatformsModelOwner.PlatformsVisitor platformsVisitor) {
      platformsVisitor.visitPrefix(this);
    }
    else {
      visitor.visitTagElement(this);
    }
  }
}
