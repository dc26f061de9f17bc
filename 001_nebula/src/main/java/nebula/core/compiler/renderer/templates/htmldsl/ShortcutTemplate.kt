/*
 * Renders a Shortcut tag as a kbd element whose classes, attributes and inner structure depend on
 * whether the shortcut is hardcoded.
 */
package nebula.core.compiler.renderer.templates.htmldsl

import kotlinx.html.id
import kotlinx.html.kbd
import kotlinx.html.span
import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.templates.Template
import nebula.core.content.article.tags.Shortcut

class ShortcutTemplate : Template<Shortcut>() {
    override val elementName: String = "shortcut"

    private class Data(element: Shortcut) {
        val isSingleShortcut = element.isHardcoded
        /**
         * Only hardcoded shortcuts get the keystroke class; for the rest null is passed as the
         * classes argument.
         */
        val classes = if (isSingleShortcut) "keystroke" else null
    }

    override fun render(renderer: Renderer, element: Shortcut): String {
        val data = Data(element)

        return createTemplate().kbd(data.classes) {
            id = element.id

            // A hardcoded shortcut is marked with data-bypass, while any other one carries its
            // shortcutId in data-key instead.
            if (data.isSingleShortcut) {
                attributes["data-bypass"] = "true"
            } else {
                attributes["data-key"] = element.shortcutId
            }

            optionalSectionAttribute(this, element)

            // Hardcoded text sits in a keystroke__value span; otherwise the default shortcut text
            // goes straight into kbd.
            if (data.isSingleShortcut) {
                span(classes = "keystroke__value") {
                    +element.defaultShortcut
                }
            } else {
                +element.defaultShortcut
            }
        }
    }
}
