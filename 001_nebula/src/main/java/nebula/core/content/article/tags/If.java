/*
 * Models the tag named by IF as a ModelTagElement that overrides only the text-container flag and
 * visitor dispatch through visitIf. Inline or block behaviour is left to the ModelTagElement
 * default.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class If extends ModelTagElement {

    @NonNls
    public static final String IF = "if";

    public If(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent,
              @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    /**
     * Always true, whatever children the tag holds.
     */
    @Override
    public boolean isTextContainer() {
        return true;
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitIf(this);
    }

}
