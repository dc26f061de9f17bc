/*
 * Turns an optional image source into an HTML media path for the renderer's current product,
 * returning null when there is no source.
 */
@file:JvmName("MediaUtilsKt")

package nebula.core.compiler.renderer.templates.htmldsl

import nebula.core.compiler.renderer.Renderer
import nebula.core.content.article.tags.ImageSource

/** Convenience function for the frequent process ImageSource -> Product (null-safe) -> generate path. */
fun generateUsableMediaSource(renderer: Renderer, imageSource: ImageSource?): String? {
    if(imageSource == null) return null
    // A missing current product throws an error instead of returning null.
    val product = renderer.getSolution().currentProduct
        ?: throw IllegalStateException("Could not get current product")

    return imageSource.toHtmlMediaSourcePath(product, renderer.generationInput.isForPreview)
}
