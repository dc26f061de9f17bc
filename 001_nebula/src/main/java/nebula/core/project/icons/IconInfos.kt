package nebula.core.project.icons

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/** The content of iconmap.xml: `<iconmap>` elements side by side under the root. */
class IconInfos {
    @JacksonXmlProperty(localName = "iconmap")
    @JacksonXmlElementWrapper(useWrapping = false)
    var infoList: List<IconInfo>? = null
}
