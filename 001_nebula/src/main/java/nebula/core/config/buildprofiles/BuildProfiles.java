/*
 * Reads per-product settings out of the build profiles XML model and returns them as typed values.
 * The constructor gives the owner a fixed file name and a search for that file in the help module.
 * Every property getter goes through one container choice: under the product's root, the first
 * build-profile child holding a descendant with the property's name, or else the variables child.
 * The typed overloads then trim the text, convert it, or substitute a default. Footer and shortcut
 * lookups are delegated to BuildProfilesKt. The nested types map the browser-edit override XML and
 * provide a visitor for the profile-specific tags.
 */
package nebula.core.config.buildprofiles;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import nebula.core.model.ModelRootOwner;
import nebula.core.model.ModelTagElement;
import nebula.core.model.ModelVisitor;
import nebula.core.project.HelpModule;
import nebula.core.project.HelpModuleKt;
import nebula.util.SdsUtil;
import nebula.util.Utils;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the buildprofiles.xml file on model level
 *
 */
public class BuildProfiles extends ModelRootOwner<ModelTagElement> {

    /**
     * Used both as the owner's file name and as the name searched for among the module's build
     * configuration files.
     */
    @NonNls
    public static final String BUILDPROFILES_XML = "buildprofiles.xml";

    @NonNls
    public static final String BUILD_PROFILE = "build-profile";
    @NonNls
    public static final String BUILD_PROFILE_ID_ATTR = "instance";
    /**
     * Name of the fallback container that property lookups use when no build-profile child holds
     * the property.
     */
    @NonNls
    public static final String VARIABLES = "variables";
    @NonNls
    public static final String VAR_WRITE_HELP_STATE_FILE = "write-help-state-file";


    /**
     * Built with the no-arg constructor and never passed through the converter, so its url is ""
     * and its element set is empty.
     */
    @JsonIgnore
    public static final BrowserEditOverrideUrl EMPTY_OVERRIDES = new BrowserEditOverrideUrl();

    public BuildProfiles(@NotNull HelpModule helpModule) {
        // Both arguments are suppliers, so the file search runs only when the owner invokes it.
        super(helpModule, () -> BUILDPROFILES_XML, () -> HelpModuleKt.searchBuildConfigurationFile(helpModule, BUILDPROFILES_XML));
    }

    @Override
    public @NotNull Map<String, ElementProvider> getAdditionalElementProviders() {
        // The cast through a raw Map reinterprets the map from CLASS_MAP as this signature's type;
        // casts neither check nor copy the entries.
        return (Map<String, ElementProvider>) (Map) BuildProfilesKt.CLASS_MAP();
    }

    // Properties support
    @Nullable
    public <W> W getPropertyValue(
            @NotNull @NonNls String product,
            @NotNull @NonNls String propertyName,
            @NotNull Function<String, W> transform

    ) {
        // Null means no matching element, so the transform only ever receives trimmed non-null
        // text. Exceptions the transform throws propagate to the caller.
        String value = getPropertyValue(product, propertyName);
        return value == null ? null : transform.apply(value);
    }

    @NotNull
    public <W> W getPropertyValue(
            @NotNull @NonNls String product,
            @NotNull @NonNls String propertyName,
            @NotNull @NonNls W defaultValue,
            @NotNull Function<String, W> transform

    ) {
        // The default is used when the property is missing or when the transform itself returned
        // null.
        W value = getPropertyValue(product, propertyName, transform);
        return value == null ? defaultValue : value;
    }

    @NotNull
    public String getString(
            @NotNull @NonNls final String product,
            @NotNull @NonNls final String propertyName,
            @NotNull @NonNls final String defaultValue
    ) {
        // Objects::toString returns a non-null String unchanged, so this is the trimmed text. An
        // empty element gives "", not the default.
        String value = getPropertyValue(product, propertyName, Objects::toString);
        return value == null ? defaultValue : value;
    }

    @NotNull
    public String getString(
            @NotNull @NonNls final String product,
            @NotNull @NonNls final String propertyName
    ) {
        String value = getPropertyValue(product, propertyName, Objects::toString);
        // A missing property becomes the empty string.
        return value == null ? "" : value;
    }

    @NotNull
    public Integer getInteger(
            @NotNull @NonNls final String product,
            @NotNull @NonNls final String propertyName,
            @NotNull final Integer defaultValue
    ) {
        // Text " 42 " is trimmed and gives 42. Non-numeric text throws NumberFormatException
        // instead of falling back to the default.
        Integer value = getPropertyValue(product, propertyName, Integer::parseInt);
        return value == null ? defaultValue : value;
    }

    @NotNull
    public Boolean getBoolean(
            @NotNull @NonNls final String product,
            @NotNull @NonNls final String propertyName,
            @NotNull final Boolean defaultValue
    ) {
        // parseBoolean yields true only for "true" in any letter case. Any other present text,
        // "yes" included, gives false rather than the default.
        Boolean value = getPropertyValue(product, propertyName, Boolean::parseBoolean);
        return value == null ? defaultValue : value;
    }

    @NotNull
    public Boolean getBooleanWhere(
            @NotNull @NonNls final String product,
            @NotNull @NonNls final String propertyName,
            @NotNull final Boolean defaultValue,
            @NotNull final Predicate<ModelTagElement> cond
    ) {
        // Unlike getBoolean, this reads every matching descendant in the chosen container, keeps
        // those passing cond, and lets the last one win. For example, texts true, false, true
        // where cond keeps only the first two: the last kept is "false", so the result is false.
        List<ModelTagElement> properties = getProperties(product, propertyName).filter(cond).toList();
        if (!properties.isEmpty()) {
            ModelTagElement tagElement = properties.get(properties.size() - 1);
            return Boolean.parseBoolean(tagElement.getTextContent().trim());
        }
        return defaultValue;
    }

    @Nullable
    private String getPropertyValue(
            @NotNull @NonNls String product,
            @NotNull @NonNls String propertyName
    ) {
        ModelTagElement property = getProperty(product, propertyName);
        // Trimming here is what lets every typed getter parse values that sit on their own
        // indented line.
        return property == null ? null : property.getTextContent().trim();
    }

    @Nullable
    public <O> O getObject(
            @NotNull @NonNls String product,
            @NotNull @NonNls String propertyName,
            Class<O> objectClass,
            @NotNull O defaultValue
    ) {
        ModelTagElement element = getProperty(product, propertyName);
        if (element != null) {
            try {
                // Serializes the element back to XML and reads it into objectClass through
                // SdsUtil. On IOException the stack trace is printed and the default is returned.
                return SdsUtil.readObject(SdsUtil.wrap(element.toXml(SdsUtil.DataType.XML)), objectClass, SdsUtil.DataType.XML);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return defaultValue;
        }
        return defaultValue;
    }

    @Nullable
    public ModelTagElement getProperty(
            @NotNull @NonNls String product,
            @NotNull @NonNls String propertyName
    ) {
        // Null here means the product has no root, and the method returns null.
        ModelTagElement buildProfilesRoot = getRoot(product);
        if (buildProfilesRoot != null) {
            // The first build-profile child wins if any of its descendants has the property's
            // name, nested ones included. For example, with two build-profile children where only
            // the second contains the element, the second is chosen. The variables child is used
            // only when no build-profile matches.
            Optional<ModelTagElement> propRoot = buildProfilesRoot.getChildElementsAsList().stream()
                    .filter(tagElement -> tagElement.getElementName().equals(BUILD_PROFILE) &&
                            tagElement.getFirstDescendantElementByName(propertyName) != null)
                    .findFirst()
                    .or(() -> Optional.ofNullable(buildProfilesRoot.getFirstChildElementByName(VARIABLES)));
            if (propRoot.isPresent()) {
                // If the fallback variables child lacks the property, this returns null.
                return propRoot.get().getFirstDescendantElementByName(propertyName);
            }
        }
        return null;
    }

    @NotNull
    public Stream<ModelTagElement> getProperties(
            @NotNull @NonNls String product,
            @NotNull @NonNls String propertyName
    ) {
        ModelTagElement buildProfilesRoot = getRoot(product);
        if (buildProfilesRoot != null) {
            // Same container choice as getProperty, so both methods agree on where a property
            // lives. This method returns every match there, not just the first.
            Optional<ModelTagElement> propRoot = buildProfilesRoot.getChildElementsAsList().stream()
                    .filter(tagElement -> tagElement.getElementName().equals(BUILD_PROFILE) &&
                            tagElement.getFirstDescendantElementByName(propertyName) != null)
                    .findFirst()
                    .or(() -> Optional.ofNullable(buildProfilesRoot.getFirstChildElementByName(VARIABLES)));
            if (propRoot.isPresent()) {
                return propRoot.get().getDescendantElementsByName(propertyName).stream();
            }
        }
        // A missing root or container gives an empty stream, never null.
        return Stream.empty();
    }

    // Elements support
    @Nullable
    public Footer getFooter(@NotNull @NonNls String product) {
        return BuildProfilesKt.findFooterForProduct(this, product);
    }

    @Nullable
    public Shortcuts getShortcuts(@NotNull @NonNls String product) {
        return BuildProfilesKt.findShortcutsForProduct(this, product);
    }

    /**
     * Post-processes a deserialized browser edit override
     */

    public static class BrowserEditOverrideUrlAfter extends StdConverter<BrowserEditOverrideUrl, BrowserEditOverrideUrl> {

        /**
         * Jackson applies this after filling the fields from XML, so the raw attribute and text
         * are already set.
         */
        @Override
        public BrowserEditOverrideUrl convert(BrowserEditOverrideUrl overrideUrl) {
            // Splits the if attribute into names using the default list separator.
            overrideUrl.forElementsSet = Utils.splitToNameSet(overrideUrl.forElements, Utils.LIST_SEPARATOR_DEFAULT);
            // Removes surrounding whitespace that the element's text content carries from
            // indentation.
            overrideUrl.url = overrideUrl.url.strip();
            return overrideUrl;
        }
    }

    /**
     * Unknown attributes and child elements are skipped instead of failing deserialization.
     */
    @JacksonXmlRootElement(localName = BrowserEditOverrideUrl.BROWSER_EDITS_URL_OVERRIDE)
    @JsonDeserialize(converter = BrowserEditOverrideUrlAfter.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class BrowserEditOverrideUrl {

        @NonNls
        public static final String BROWSER_EDITS_URL_OVERRIDE = "browser-edits-url-override";

        @NonNls
        public static final String IF = "if";


        @JacksonXmlProperty(isAttribute = true, localName = "id")
        private String id;

        @JacksonXmlProperty(isAttribute = true, localName = IF)
        private String forElements;

        /**
         * Not read from XML; it is derived from forElements by the converter.
         */
        @JsonIgnore
        private Set<String> forElementsSet = new HashSet<>();

        /**
         * Holds the element's text content, which is the override URL.
         */
        @JacksonXmlText
        private String url = "";

        public String getUrl() {
            return url;
        }

        /**
         * Returns the field's set itself, so changes made by a caller affect this object.
         */
        public @NotNull Set<String> getForElements() {
            return forElementsSet;
        }

    }

    /**
     * Each hook's default forwards to visitTagElement, so a subclass overrides only the tags it
     * handles. The elements' accept methods call these hooks only for visitors of this type.
     */
    public static abstract class BuildProfilesVisitor extends ModelVisitor {

        public void visitFooter(Footer footer) {
            visitTagElement(footer);
        }

        public void visitFooterLink(FooterLink footerLink) {
            visitTagElement(footerLink);
        }

        public void visitSocial(Social social) {
            visitTagElement(social);
        }

        public void visitShortcuts(Shortcuts shortcuts) {
            visitTagElement(shortcuts);
        }

        public void visitKeymapLayout(KeymapLayoutTag keymapLayoutTag) {
            visitTagElement(keymapLayoutTag);
        }
    }

}
