/*
 * Represents a "var" tag in the content model; VAR holds the tag name and VAR_VALUE the string
 * "value" for reading that property, while all processing is left to the ModelVisitor passed to
 * accept.
 */
package nebula.core.content.article.tags;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Var extends ModelTagElement {

    @NonNls
    public static final String VAR = "var";
    @NonNls
    public static final String VAR_VALUE = "value";

    public Var(@NotNull ModelRootOwner owner,
               @Nullable ModelTagElement parent,
               @Nullable String product,
               @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    /**
     * Hands this element to the visitor's visitVar, the only behavior the class adds.
     */
    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitVar(this);
    }

}
