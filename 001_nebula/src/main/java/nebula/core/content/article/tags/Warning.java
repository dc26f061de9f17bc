/*
 * Models a "warning" block in an article: a tag element whose content counts as text, with no
 * logic of its own beyond sending visitors to visitWarning.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Warning extends ModelTagElement {
    @NonNls
    public static final String WARNING = "warning";

    public Warning(@NotNull ModelRootOwner owner,
                   @Nullable ModelTagElement parent,
                   @Nullable String product,
                   @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    /**
     * Returning true declares that this element holds text children; unlike UiPath, it does not
     * claim to be inline.
     */
    @Override
    public boolean isTextContainer() {
        return true;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitWarning(this);
    }
}
