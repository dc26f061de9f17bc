/*
 * Models one prop entry of a property map, reading its name and value through getProperty and
 * dispatching visitors to visitProp. PropMap.getValueForKey compares keys against getName and
 * returns the matching entry's getValue.
 */
package nebula.core.content.properties;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Prop extends ModelTagElement {
    @NonNls
    public static final String PROP = "prop";

    public Prop(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @Nullable
    public String getName() {
        // May be null; PropMap treats a prop without a name as never matching a key.
        return getProperty("name");
    }

    @Nullable
    public String getValue() {
        return getProperty("value");
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitProp(this);
    }
}
