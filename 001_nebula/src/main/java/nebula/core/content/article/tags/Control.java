/*
 * Models an inline text element that labels a UI control. It marks itself inline and a text
 * container, keeps the base class's validator, and dispatches to visitControl. As a TermHolder it
 * takes part in whatever term handling that interface defines.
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
 * <b>Control element</b><br>
 * This is an inline text element.<br>
 * Inline content represents the control label.
 */
public class Control extends ModelTagElement implements TermHolder {

  @NonNls public static final String CONTROL = "control";

  public Control(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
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
   * Double dispatch: visitors get a Control-typed callback.
   */
  @Override
  public void accept(ModelVisitor visitor) {
    visitor.visitControl(this);
  }
}
