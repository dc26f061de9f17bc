/*
 * Models the propmaps container tag, the root type of PropMapModelOwner. It reads no properties of
 * its own and only dispatches visitors to visitPropMaps; its children are reachable through
 * acceptChildren.
 */
package nebula.core.content.properties;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropMaps extends ModelTagElement {
    @NonNls
    public static final String PROPMAPS = "propmaps";

    public PropMaps(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitPropMaps(this);
    }
}
