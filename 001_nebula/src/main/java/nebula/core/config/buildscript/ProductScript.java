/*
 * Represents one product instance in the build script. It answers which build outputs the product
 * has by asking its Artifact children, rebuilding that list from getChildElementsAsList on every
 * query.
 */
package nebula.core.config.buildscript;

import com.intellij.psi.xml.XmlTag;

import java.util.List;
import java.util.stream.Collectors;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductScript extends ModelTagElement {
  public ProductScript(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Only direct children count; an artifact nested deeper is not seen by any of the queries below.
   */
  public @NotNull List<Artifact> getArtifacts() {
    return getChildElementsAsList().stream().filter(e -> e instanceof Artifact).map(e -> (Artifact)e).collect(Collectors.toList());
  }

  public boolean hasPdfSource() {
    return getArtifacts().stream().anyMatch(Artifact::hasPdfSource);
  }

  public boolean hasFormattedZip() {
    return getArtifacts().stream().anyMatch(Artifact::hasFormattedZip);
  }

  /**
   * Inverted check: true when no artifact sets universal-zip. With no artifacts at all this
   * returns true, while hasPdfSource and hasFormattedZip return false.
   */
  public boolean hasSeparateImagesZip() {
    return getArtifacts().stream().noneMatch(Artifact::hasSingleArchiveWithImages);
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitProductScript(this);
  }
}
