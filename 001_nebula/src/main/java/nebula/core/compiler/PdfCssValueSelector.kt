/*
 * Concatenates the values of PDF stylesheets, sorted by name, with a blank line between each one.
 */
package nebula.core.compiler

import nebula.core.compiler.renderer.templates.PdfCss

private object PdfCssValueSelector : (PdfCss) -> CharSequence {
    override fun invoke(css: PdfCss): CharSequence = css.value
}

internal fun collectPdfCss(css: List<PdfCss>) =
    css.sortedWith(PdfCssNameComparator()).joinToString(separator = "\n\n", transform = PdfCssValueSelector)
