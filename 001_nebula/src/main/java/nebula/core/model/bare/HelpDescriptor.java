/*
 * JAXB binds the ihp root's module child directly to the field. Jackson, using the same class,
 * skips any property it does not know.
 */
package nebula.core.model.bare;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * The module descriptor read without PSI: only its "module" element (name and dependencies) is bound.
 */
@XmlRootElement(name = "ihp")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HelpDescriptor {
    /**
     * Stays null when the descriptor has no module element, and getModule passes that null on.
     */
    @XmlElement(name = "module")
    private ModuleNameAndDependencies module;

    public @Nullable ModuleNameAndDependencies getModule() {
        return module;
    }

    @Override
    public String toString() {
        // Prints "HelpDescriptor:null" when there is no module.
        return "HelpDescriptor:" + module;
    }
}
