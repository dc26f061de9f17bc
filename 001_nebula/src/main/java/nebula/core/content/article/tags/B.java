/*
 * Models the "b" tag as an inline text container that implements TermHolder, and dispatches
 * visitors to visitB.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class B extends ModelTagElement implements TermHolder {
  @NonNls
  public static final String B_TAG = "b";

  public B(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
    super(owner, parent, product, baseElement);
  }

  @Override
  public boolean isInlineElement() {
    // Reporting inline and text-container status lets generic model code treat this tag like
    // running text.
    return true;
  }

  @Override
  public boolean isTextContainer() {
    return true;
  }

  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitB(this);
  }
}
