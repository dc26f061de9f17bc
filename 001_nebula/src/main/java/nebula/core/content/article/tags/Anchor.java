/*
 * Models the "anchor" tag. When the element has no real id, its id falls back to the name
 * attribute, so id-based lookups can find it by name.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Anchor extends ModelTagElement {
  public static final String ANCHOR = "anchor";

  public Anchor(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @NotNull
  @Override
  public String getId() {
    // For example, name="setup" without a real id gives id "setup". A real id, or a missing name,
    // uses the base id.
    String name = getProperty("name");
    if (!isWithRealId() && name != null) {
      return name;
    }
    return super.getId();
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitAnchor(this);
  }
}
