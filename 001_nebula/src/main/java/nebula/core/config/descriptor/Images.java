/*
 * Descriptor element for an images source folder. It passes "images" to SourceDescriptor as the
 * folder used when neither src nor dir is given, and Ihp.getImagesWithPublication chooses among
 * these elements by web-path.
 */
package nebula.core.config.descriptor;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Images extends SourceDescriptor {
  public static final String DEFAULT = "images";

  public Images(
    @NotNull ModelRootOwner owner,
    @Nullable ModelTagElement parent,
    @Nullable String product,
    @NotNull XmlTag baseElement
  ) {
    super(owner, parent, product, baseElement, DEFAULT);
  }

  /**
   * Overrides the base dispatch, so visitors receive visitImages instead of visitSourceDescriptor.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitImages(this);
  }
}
