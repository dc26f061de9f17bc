/*
 * Base for element templates that produce markup only during PDF rendering.
 */
package nebula.core.compiler.renderer.templates

import nebula.core.compiler.renderer.Renderer
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.model.ModelTagElement

abstract class PdfTemplate<T : ModelTagElement> : Template<T>() {
    override fun render(renderer: Renderer, element: T): String {
        // Any non-PDF renderer yields an empty string; past this check Kotlin smart-casts renderer
        // for doRender.
        if (renderer !is PdfRenderer) return ""
        return doRender(renderer, element)
    }

    abstract fun doRender(renderer: PdfRenderer, element: T): String
}
