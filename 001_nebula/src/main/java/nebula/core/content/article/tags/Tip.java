/*
 * Models a tip tag: an element that holds text content and dispatches to visitTip on a visitor
 * pass, with no attributes, lazy fields or validator of its own.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tip extends ModelTagElement {

  @NonNls
  public static final String TIP = "tip";

  public Tip(@NotNull ModelRootOwner owner,
             @Nullable ModelTagElement parent,
             @Nullable String product,
             @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitTip(this);
  }
}
