/*
 * JAXB binds the name attribute straight to the field, with no setter. toString gives the bare
 * name, or null when the attribute is absent.
 */
package nebula.core.model.bare;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A {@code <depends-on name="..."/>} element of the module descriptor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DependsOn {
    @XmlAttribute(name = "name")
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
