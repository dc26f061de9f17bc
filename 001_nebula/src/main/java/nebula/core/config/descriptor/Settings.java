/*
 * Descriptor settings element with no accessors of its own. Ihp.getSettings returns the first one,
 * and Ihp.computeDefaultProperties reads default-property elements from its descendants.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Settings extends ModelTagElement {
  @NonNls public static final String SETTINGS = "settings";

  public Settings(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Dispatches to visitSettings; nothing else in this class differs from the base element.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitSettings(this);
  }
}
