/*
 * Model element for a resources tag that takes part in visitor traversal by dispatching to
 * visitResources, with all other behaviour inherited from ModelTagElement.
 */
package nebula.core.config.resources;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Resources extends ModelTagElement {
    public Resources(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @Override
    public void accept(ModelVisitor visitor)
    {
        visitor.visitResources(this);
    }
}
