/*
 * Binds a propmap XML element that has name and instance attributes and prop children placed
 * directly inside it, and looks up those props by name. The propmap name also serves as its item
 * id.
 */
package nebula.core.project.propmaps;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import nebula.core.project.caches.ItemInfoImpl;

import org.jetbrains.annotations.NotNull;

@JacksonXmlRootElement(localName = Propmap.PROPMAP)
public class Propmap extends ItemInfoImpl {

    public static final String PROPMAP = "propmap";
    public static final String NAME = "name";
    public static final String INSTANCE = "instance";

    /**
     * Wrapping is off, so props come from repeated prop elements directly under propmap, with no
     * enclosing list element.
     */
    @JacksonXmlProperty(localName = Prop.PROP)
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Prop> props;

    @JacksonXmlProperty(isAttribute = true, localName = NAME)
    private String name;

    @JacksonXmlProperty(isAttribute = true, localName = INSTANCE)
    private String instance;

    public String getName() {
        return name;
    }

    public String getInstance() {
        return instance;
    }

    @Override
    public String getId() {
        return name;
    }

    /**
     * Returns an empty immutable list when no prop element was bound, so callers never get null.
     */
    public @NotNull List<Prop> getProps() {
        return props == null ? List.of() : props;
    }

    /**
     * Searches linearly by exact name with equals. On duplicate names the first one wins, and the
     * result is null when no prop has that key.
     */
    public Prop getPropByKey(String key) {
        return ContainerUtil.find(getProps(), (p) -> p.getName().equals(key));
    }
}
