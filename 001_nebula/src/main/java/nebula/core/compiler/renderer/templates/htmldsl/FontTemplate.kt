/*
 * Renders an article's font element as HTML. A Data helper first resolves the element's color
 * property, replacing a known color name with the table's code. Render then either wraps the
 * children in a font tag with an inline color style or emits the children with no wrapper. Data is
 * built fresh for each render call and holds only the resolved color. Its regex and name table
 * live in the companion and are shared by every instance.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.style
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.compiler.renderer.templates.htmldsl.tags.font
import nebula.core.content.article.tags.Font

/**
 * Template for Font elements; render reads the element's color through Data before it produces any
 * output.
 */
class FontTemplate : Template<Font>() {

    /**
     * Tag name this template reports through the Template base class.
     */
    override val elementName: String = "font"

    // Resolves the "color" property, mapping named colors to their hex codes
    private class Data(element: Font) {
        /**
         * Null only when the element has no color property; otherwise it is the table's code for a
         * known name or the raw property text unchanged.
         */
        val color: String?

        init {
            // A local var lets the value be replaced before the val field is assigned exactly once
            // at the end of init.
            var _color = element.getProperty("color")
            // The null check comes first because matches cannot take a null; a value that fully
            // matches the pattern skips the lookup and is kept as written.
            if (_color != null && !hexColorRegex.matches(_color)) {
                // Lookup is exact and case-sensitive: "Red" becomes "#ff0000", while "red" or an
                // unknown word is not found and the elvis falls back to the original text, so the
                // style gets whatever the author wrote.
                _color = colorTable[_color] ?: _color
            }
            color = _color
        }

        companion object {
            /**
             * Compiled once in the companion rather than per element; matches must cover the
             * entire string, not just a substring of it.
             */
            private val hexColorRegex = """#[^A-Fa-f0-9]{6}${'$'}""".toRegex()
            /**
             * Keys use CamelCase spelling, so a lookup must match it exactly; several names share
             * one code, such as Aqua and Cyan, or Fuchsia and Magenta.
             */
            private val colorTable = mapOf(
                "AliceBlue" to "#f0f8ff",
                "AntiqueWhite" to "#faebd7",
                "Aqua" to "#00ffff",
                "Aquamarine" to "#7fffd4",
                "Azure" to "#f0ffff",
                "Beige" to "#f5f5dc",
                "Bisque" to "#ffe4c4",
                "Black" to "#000000",
                "BlanchedAlmond" to "#ffebcd",
                "Blue" to "#0000ff",
                "BlueViolet" to "#8a2be2",
                "Brown" to "#a52a2a",
                "BurlyWood" to "#deb887",
                "CadetBlue" to "#5f9ea0",
                "Chartreuse" to "#7fff00",
                "Chocolate" to "#d2691e",
                "Coral" to "#ff7f50",
                "CornflowerBlue" to "#6495ed",
                "Cornsilk" to "#fff8dc",
                "Crimson" to "#dc143c",
                "Cyan" to "#00ffff",
                "DarkBlue" to "#00008b",
                "DarkCyan" to "#008b8b",
                "DarkGoldenRod" to "#b8860b",
                "DarkGray" to "#a9a9a9",
                "DarkGreen" to "#006400",
                "DarkKhaki" to "#bdb76b",
                "DarkMagenta" to "#8b008b",
                "DarkOliveGreen" to "#556b2f",
                "DarkOrange" to "#ff8c00",
                "DarkOrchid" to "#9932cc",
                "DarkRed" to "#8b0000",
                "DarkSalmon" to "#e9967a",
                "DarkSeaGreen" to "#8fbc8f",
                "DarkSlateBlue" to "#483d8b",
                "DarkSlateGray" to "#2f4f4f",
                "DarkTurquoise" to "#00ced1",
                "DarkViolet" to "#9400d3",
                "DeepPink" to "#ff1493",
                "DeepSkyBlue" to "#00bfff",
                "DimGray" to "#696969",
                "DodgerBlue" to "#1e90ff",
                "FireBrick" to "#b22222",
                "FloralWhite" to "#fffaf0",
                "ForestGreen" to "#228b22",
                "Fuchsia" to "#ff00ff",
                "Gainsboro" to "#dcdcdc",
                "GhostWhite" to "#f8f8ff",
                "Gold" to "#ffd700",
                "GoldenRod" to "#daa520",
                "Gray" to "#808080",
                "Green" to "#008000",
                "GreenYellow" to "#adff2f",
                "HoneyDew" to "#f0fff0",
                "HotPink" to "#ff69b4",
                "IndianRed" to "#cd5c5c",
                "Indigo" to "#4b0082",
                "Ivory" to "#fffff0",
                "Khaki" to "#f0e68c",
                "Lavender" to "#e6e6fa",
                "LavenderBlush" to "#fff0f5",
                "LawnGreen" to "#7cfc00",
                "LemonChiffon" to "#fffacd",
                "LightBlue" to "#add8e6",
                "LightCoral" to "#f08080",
                "LightCyan" to "#e0ffff",
                "LightGoldenRodYellow" to "#fafad2",
                "LightGray" to "#d3d3d3",
                "LightGreen" to "#90ee90",
                "LightPink" to "#ffb6c1",
                "LightSalmon" to "#ffa07a",
                "LightSeaGreen" to "#20b2aa",
                "LightSkyBlue" to "#87cefa",
                "LightSlateGray" to "#778899",
                "LightSteelBlue" to "#b0c4de",
                "LightYellow" to "#ffffe0",
                "Lime" to "#00ff00",
                "LimeGreen" to "#32cd32",
                "Linen" to "#faf0e6",
                "Magenta" to "#ff00ff",
                "Maroon" to "#800000",
                "MediumAquaMarine" to "#66cdaa",
                "MediumBlue" to "#0000cd",
                "MediumOrchid" to "#ba55d3",
                "MediumPurple" to "#9370db",
                "MediumSeaGreen" to "#3cb371",
                "MediumSlateBlue" to "#7b68ee",
                "MediumSpringGreen" to "#00fa9a",
                "MediumTurquoise" to "#48d1cc",
                "MediumVioletRed" to "#c71585",
                "MidnightBlue" to "#191970",
                "MintCream" to "#f5fffa",
                "MistyRose" to "#ffe4e1",
                "Moccasin" to "#ffe4b5",
                "NavajoWhite" to "#ffdead",
                "Navy" to "#000080",
                "OldLace" to "#fdf5e6",
                "Olive" to "#808000",
                "OliveDrab" to "#6b8e23",
                "Orange" to "#ffa500",
                "OrangeRed" to "#ff4500",
                "Orchid" to "#da70d6",
                "PaleGoldenRod" to "#eee8aa",
                "PaleGreen" to "#98fb98",
                "PaleTurquoise" to "#afeeee",
                "PaleVioletRed" to "#db7093",
                "PapayaWhip" to "#ffefd5",
                "PeachPuff" to "#ffdab9",
                "Peru" to "#cd853f",
                "Pink" to "#ffc0cb",
                "Plum" to "#dda0dd",
                "PowderBlue" to "#b0e0e6",
                "Purple" to "#800080",
                "Red" to "#ff0000",
                "RosyBrown" to "#bc8f8f",
                "RoyalBlue" to "#4169e1",
                "SaddleBrown" to "#8b4513",
                "Salmon" to "#fa8072",
                "SandyBrown" to "#f4a460",
                "SeaGreen" to "#2e8b57",
                "SeaShell" to "#fff5ee",
                "Sienna" to "#a0522d",
                "Silver" to "#c0c0c0",
                "SkyBlue" to "#87ceeb",
                "SlateBlue" to "#6a5acd",
                "SlateGray" to "#708090",
                "Snow" to "#fffafa",
                "SpringGreen" to "#00ff7f",
                "SteelBlue" to "#4682b4",
                "Tan" to "#d2b48c",
                "Teal" to "#008080",
                "Thistle" to "#d8bfd8",
                "Tomato" to "#ff6347",
                "Turquoise" to "#40e0d0",
                "Violet" to "#ee82ee",
                "Wheat" to "#f5deb3",
                "White" to "#ffffff",
                "WhiteSmoke" to "#f5f5f5",
                "Yellow" to "#ffff00",
                "YellowGreen" to "#9acd32"
            )
        }
    }

    /**
     * Returns finished HTML text for the element; both branches pass the renderer on so the
     * element's children are rendered as well.
     */
    override fun render(renderer: Renderer, element: Font): String {
        val data = Data(element)
        // The wrapper is built only when there is a color to apply; with no color property the
        // else branch returns just the processed children.
        return if (data.color != null) {
            createTemplate().font {
                // The inline style holds the resolved color, e.g. a Navy property yields "color:
                // #000080", and an unmatched name such as "navy" is written as is.
                style = "color: ${data.color}"
                // The id and the optional section attribute are set only on this branch, so a font
                // element with no color emits neither.
                id = element.id
                optionalSectionAttribute(element)
                includeChildren(renderer, element)
            }.finalize()
        } else {
            // Children are processed straight through the renderer as a list, so the output
            // carries no font tag of its own.
            renderer.process(element.children)
        }
    }
}
