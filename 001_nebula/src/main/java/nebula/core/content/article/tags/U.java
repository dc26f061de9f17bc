/*
 * Models an inline u tag that can carry a term through TermHolder's default methods. It is an
 * inline text container with no validator of its own, and visitor passes dispatch to visitU.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class U extends ModelTagElement implements TermHolder {

  @NonNls
  public static final String U_TAG = "u";

  public U(@NotNull ModelRootOwner owner,
           @Nullable ModelTagElement parent,
           @Nullable String product,
           @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isInlineElement() {
    return true;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitU(this);
  }
}
