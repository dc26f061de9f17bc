/*
 * Models the inline sub tag as a model element that holds text, and routes visitors to visitSub.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Sub extends ModelTagElement {
  public @NonNls static final String SUB = "sub";

  public Sub(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  /**
   * Both flags are true: the element sits inside running text and may itself contain text.
   */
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
    visitor.visitSub(this);
  }
}
