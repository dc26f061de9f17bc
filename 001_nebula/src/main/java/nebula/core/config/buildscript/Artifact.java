/*
 * Wraps one artifact element of the build script and exposes the output flags and product list it
 * declares. ProductScript collects these elements from its children to decide what a product's
 * build produces, and accept passes each one to a visitor's visitArtifact.
 */
package nebula.core.config.buildscript;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Artifact extends ModelTagElement {
  @NonNls public static final String ARTIFACT = "artifact";

  public Artifact(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Each flag compares its property to exactly "true", so a missing property or any other
   * spelling, such as "True", reads as false.
   */
  public boolean hasPdfSource() {
    return "true".equals(getProperty("pdf-source"));
  }

  public boolean hasFormattedZip() {
    return "true".equals(getProperty("formatted-zip"));
  }

  public boolean hasSingleArchiveWithImages() {
    return "true".equals(getProperty("universal-zip"));
  }

  public @Nullable String getHelpIdProducts() {
    return getProperty("of");
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitArtifact(this);
  }
}
