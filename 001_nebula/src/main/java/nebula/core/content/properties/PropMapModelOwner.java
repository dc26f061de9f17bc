/*
 * Ties a HelpModule to the file name propmap.xml through the base owner, with PropMaps as the root
 * element type. It supplies factories that turn propmaps, propmap and prop tags into PropMaps,
 * PropMap and Prop elements.
 */
package nebula.core.content.properties;

import com.intellij.psi.xml.XmlTag;

import java.util.Map;

import nebula.core.model.ModelRootOwner;
import nebula.core.project.HelpModule;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PropMapModelOwner extends ModelRootOwner<PropMaps> {
    /**
     * Keys are tag names, and each constructor reference fits the shared (owner, parent, product,
     * tag) constructor. Map.ofEntries builds an unmodifiable map and rejects duplicate keys.
     */
    public static final Map<String, ElementProvider> CLASS_MAP = Map.ofEntries(
            Map.entry(PropMaps.PROPMAPS, (ElementProvider<XmlTag, PropMaps>) PropMaps::new),
            Map.entry(PropMap.PROPMAP, (ElementProvider<XmlTag, PropMap>) PropMap::new),
            Map.entry(Prop.PROP, (ElementProvider<XmlTag, Prop>) Prop::new));

    @NonNls
    public static final String PROPMAP_XML = "propmap.xml";

    public PropMapModelOwner(@NotNull HelpModule helpModule) {
        super(helpModule, PROPMAP_XML);
    }

    @NotNull
    @Override
    public Map<String, ElementProvider> getAdditionalElementProviders() {
        return CLASS_MAP;
    }
}
