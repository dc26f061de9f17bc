/*
 * Binds one XML prop element, read from its name and value attributes, and uses the name as its
 * item id.
 */
package nebula.core.project.propmaps;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.xml.bind.annotation.XmlTransient;

import nebula.core.project.caches.ItemInfoImpl;

@JacksonXmlRootElement(localName = Prop.PROP)
public class Prop extends ItemInfoImpl {

    public static final String PROP = "prop";
    public static final String NAME = "name";
    public static final String VALUE = "value";

    @JacksonXmlProperty(isAttribute = true, localName = NAME)
    private String name;

    @JacksonXmlProperty(isAttribute = true, localName = VALUE)
    private String value;

    @XmlTransient
    @SuppressWarnings({"unused", "RedundantSuppression"})
    Propmap bundle;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getId() {
        return name;
    }

    /**
     * Reads through bundle, so it throws NullPointerException while bundle is still unset.
     */
    public String getBundleName() {
        return bundle.getName();
    }

    public Propmap getBundle() {
        return bundle;
    }
}
