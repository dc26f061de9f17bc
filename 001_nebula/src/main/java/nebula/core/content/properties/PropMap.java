package nebula.core.content.properties;

import com.intellij.psi.xml.XmlTag;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropMap extends ModelTagElement {
    @NonNls
    public static final String PROPMAP = "propmap";

    public PropMap(@NotNull ModelRootOwner owner, @Nullable ModelTagElement parent, @Nullable String product, @NotNull XmlTag baseElement) {
        super(owner, parent, product, baseElement);
    }

    @Nullable
    public String getName() {
        return getProperty("name");
    }

    /**
     * Returns the value of the first child prop whose name equals key, so later duplicates are
     * ignored. Props without a name never match. Returns null when nothing matches or the match has
     * no value.
     */
    @Nullable
    public String getValueForKey(@NotNull String key) {
        return getChildren(Prop.class).stream()
                .filter(prop -> key.equals(prop.getName()))
                .findFirst()
                .map(Prop::getValue)
                .orElse(null);
    }

    @Override
    public void accept(ModelVisitor visitor) {
        visitor.visitPropMap(this);
    }
}
