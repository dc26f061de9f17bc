/*
 * Orders PDF data entries by their index, which sets the order of collected content.
 */
package nebula.core.compiler

import nebula.core.compiler.renderer.article.PdfData

internal class PdfIndexComparator : Comparator<PdfData> {
    override fun compare(data1: PdfData, data2: PdfData): Int {
        return compareValues(data1.index, data2.index)
    }
}
