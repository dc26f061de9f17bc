/*
 * Renders a Shortcut tag for PDF output as an outer span holding one styled kbd per keystroke of
 * the element's default shortcut, each wrapped in a span with the keystroke-after class.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.id
import kotlinx.html.kbd
import kotlinx.html.span
import kotlinx.html.stream.createHTML

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.KeystrokeAfterCss
import nebula.core.compiler.renderer.templates.KeystrokeCss
import nebula.core.compiler.renderer.templates.PdfTemplate
import nebula.core.compiler.renderer.templates.htmldsl.optionalSectionAttribute
import nebula.core.content.article.tags.Shortcut

class ShortcutTemplate : PdfTemplate<Shortcut>() {
  override val elementName: String = "shortcut"
  override fun doRender(renderer: PdfRenderer, element: Shortcut): String =
    createHTML().span(classes(renderer)) {
      id = element.getPdfId()
      optionalSectionAttribute(element)

      // Split on spaces when present, otherwise on '+'
      val keystrokes =
        element.defaultShortcut.let { shortcut ->
          if (shortcut.contains(" ")) {
            // For example "Ctrl+Shift S" splits on the space into "Ctrl+Shift" and "S", keeping
            // the plus inside the first key; "Ctrl+C" gives "Ctrl" and "C".
            shortcut.split(" ")
          } else {
            shortcut.split("+")
          }
        }
      // An empty shortcut splits into one empty string, so a single empty kbd is still emitted.
      keystrokes.forEach { keystroke ->
        span(classes(renderer, KeystrokeAfterCss)) {
          kbd(classes(renderer, KeystrokeCss)) {
            +keystroke
          }
        }
      }
    }
}
