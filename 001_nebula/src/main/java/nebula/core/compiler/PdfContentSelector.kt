/*
 * Joins the contents of PDF data entries into one text, ordered by each entry's index and
 * separated by newlines.
 */
package nebula.core.compiler

import nebula.core.compiler.renderer.article.PdfData

private object PdfContentSelector : (PdfData) -> CharSequence {
    override fun invoke(data: PdfData): CharSequence = data.content
}

internal fun collectPdfData(data: List<PdfData>) =
    data.sortedWith(PdfIndexComparator()).joinToString(separator = "\n", transform = PdfContentSelector)
