/*
 * Links PDF templates to the renderer: class helpers register each style as they name it, and PDF
 * ids prefix an element's id with its root's.
 */
package nebula.core.compiler.renderer.templates.pdfdsl

import kotlinx.html.HTMLTag

import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.model.ModelTagElement

/**
 * Null styles are dropped, and the rest are registered and their names joined with spaces, so (A,
 * null, B) gives "A B".
 */
fun classes(renderer: PdfRenderer, vararg styles: PdfCss?) = styles.filterNotNull().joinToString(" ") {
  renderer.addCssStyle(it)
  it.name
}

/**
 * This extension compiles to the same JVM signature as the function above, hence the separate JVM
 * name.
 */
@JvmName("classesOf")
fun PdfRenderer.classes(vararg styles: PdfCss?) = classes(this, *styles)

fun HTMLTag.setCss(style: PdfCss, renderer: PdfRenderer) {
  this.attributes["class"] = style.name
  renderer.addCssStyle(style)
}

/**
 * If an element has id "terms" and its topmost ancestor has id "guide", this gives "guide#terms".
 */
fun ModelTagElement.getPdfId() = getRoot().id + "#" + id

@JvmName("pdfIdOf")
fun getPdfId(element: ModelTagElement) = element.getPdfId()

val ModelTagElement.pdfId: String
  @JvmName("pdfIdProperty") get() = getPdfId()

/**
 * Recurses up the parent chain, so an element without a parent is its own root.
 */
private fun ModelTagElement.getRoot(): ModelTagElement =
  parent?.getRoot() ?: this
