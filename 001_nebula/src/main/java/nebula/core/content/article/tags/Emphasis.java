/*
 * Models an inline emphasized text span. It marks itself inline and a text container, keeps the
 * base class's validator, and hands itself to visitEmphasis. As a TermHolder it takes part in
 * whatever term handling that interface defines.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <b>Emphasis element</b><br>
 * This is an inline text element.
 */
public class Emphasis extends ModelTagElement implements TermHolder {

  @NonNls public static final String EMPHASIS = "emphasis";

  public Emphasis(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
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

  /**
   * Double dispatch: visitors receive an Emphasis-typed callback.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitEmphasis(this);
  }
}
