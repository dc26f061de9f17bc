package nebula.core.model;

import com.intellij.psi.xml.XmlTagChild;

import nebula.util.CapsUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A placeholder element to maintain indexes of non-element tag children such as CDATA, comments, processing instructions etc.
 * Its content is intentionally disregarded in model.
 */
public class ModelPlaceholderElement extends ModelBaseElement<XmlTagChild> implements ModelTextRepresentation {
  /**
   * The owner always comes from the parent, so a parent is required here.
   */
  ModelPlaceholderElement(@NotNull ModelTagElement parent, @Nullable String product, @NotNull XmlTagChild baseElement) {
    super(parent.owner, parent, product, baseElement);
  }

  @NotNull
  @Override
  public String getTextContent(ModelRootOwner.InterpolationVariable.Scope useVarScope, @NotNull CapsUtils.CapsModifier capsModifier) {
    // This element yields no text for any scope or caps modifier. It exists only to keep child
    // indexes aligned.
    return "";
  }

  @NotNull
  @Override
  public String getTextContentNoVars() {
    return "";
  }

  @NotNull
  @Override
  public String getRawTextContent() {
    return "";
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitPlaceholderElement(this);
  }
}
