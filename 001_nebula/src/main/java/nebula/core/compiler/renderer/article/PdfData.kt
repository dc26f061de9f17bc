/*
 * Rendered PDF content for one topic, plus `index`, the topic's TOC element position among its
 * root's descendants.
 */
package nebula.core.compiler.renderer.article

import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.RenderedElementBasedData
import nebula.core.model.ModelTagElement

class PdfData(
    id: String,
    content: String,
    sourceElement: ModelTagElement,
    allProblems: List<RuntimeProblem>,

    val index: Int
) : RenderedElementBasedData(id, content, sourceElement, allProblems)
