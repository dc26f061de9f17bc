/*
 * Maps an iconmap XML element through Jackson, filling id, bytes, width, height and hash from its
 * attributes, after which the IconInfoAfter converter is applied to the deserialized object. The
 * icon field is skipped by Jackson and is package-visible, so it is set from code in this package
 * rather than from XML.
 */
package nebula.core.project.icons;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.swing.Icon;

import nebula.core.project.caches.ItemInfoImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@JacksonXmlRootElement(localName = "iconmap")
@JsonDeserialize(converter = IconInfoAfter.class)
public class IconInfo extends ItemInfoImpl {

    @JacksonXmlProperty(isAttribute = true, localName = "id")
    private String id;

    @JacksonXmlProperty(isAttribute = true, localName = "bytes")
    String bytes;

    @JacksonXmlProperty(isAttribute = true, localName = "width")
    private Integer width;

    @JacksonXmlProperty(isAttribute = true, localName = "height")
    private Integer height;

    @JsonIgnore
    Icon icon;

    @JacksonXmlProperty(isAttribute = true, localName = "hash")
    private String hash;

    public boolean is16x16()
    {
        // The answer depends only on whether the bytes attribute was present; width and height are
        // not consulted.
        return bytes != null;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public Icon getIcon() {
        return icon;
    }

    public @NotNull @NonNls String getDimensionString() {
        // Absent attributes print as null, so width 16 with no height gives "16xnull".
        return width + "x" + height;
    }
}
