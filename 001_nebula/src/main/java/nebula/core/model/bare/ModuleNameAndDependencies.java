/*
 * Binds a "module" element: its "name" attribute plus the "depends-on" child elements, which sit
 * directly under the module with no wrapping element.
 */
package nebula.core.model.bare;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import nebula.util.Utils;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "module")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleNameAndDependencies {
    @XmlAttribute(name = "name")
    private String name;

    public String getName() {
        return name;
    }

    @SuppressWarnings("unused")
    public List<DependsOn> getDepends() {
        return depends;
    }

    @SuppressWarnings("unused")
    @XmlElement(name = "depends-on")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<DependsOn> depends;

    /**
     * Returns an empty set when no dependency list was bound.
     */
    public @NotNull Set<String> getDependencyNames() {
        if (depends == null) return Collections.emptySet();
        // Each DependsOn is reduced to its name, so duplicate names collapse into one entry, and
        // the set has no defined order.
        return depends.stream().map(DependsOn::getName).collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Utils.$$(this) + ":name: " + name
                + ", depends-on: " + depends;
    }

}
