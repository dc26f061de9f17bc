/*
 * Models a "ui-path" markup tag as an element of the content tree that counts as inline and holds
 * text children; it belongs to the TermHolder group and sends visitors to their UiPath handler.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UiPath extends ModelTagElement implements TermHolder {
    @NonNls
    public static final String UI_PATH = "ui-path";

    public UiPath(@NotNull ModelRootOwner owner,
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

    /**
     * Double dispatch: the visitor's visitUiPath decides what is done with this element.
     */
    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitUiPath(this);
    }
}
