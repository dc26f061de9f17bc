/*
 * Orders PDF stylesheets by their names, used when collecting their CSS text.
 */
package nebula.core.compiler

import nebula.core.compiler.renderer.templates.PdfCss

internal class PdfCssNameComparator : Comparator<PdfCss> {
    override fun compare(css1: PdfCss, css2: PdfCss): Int {
        return compareValues(css1.name, css2.name)
    }
}
