/*
 * Renders each topic element to PDF content through one shared `PdfRenderer` and stores a
 * `PdfData` per topic. Rendering errors and unexpected exceptions are turned into recorded
 * problems instead of stopping the build. The stored data also carries the topic's position in its
 * TOC tree. `styles` exposes the renderer's collected CSS.
 */
package nebula.core.compiler.renderer.article

import com.intellij.openapi.util.Key
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.ProblemHolder
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.renderer.AbstractRenderer
import nebula.core.compiler.renderer.BuildDataCollector
import nebula.core.compiler.renderer.templates.PdfCss
import nebula.core.content.article.tags.Topic
import nebula.core.model.ModelBaseElement
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpSolution
import nebula.util.startup.StarterStopper

class PdfCollector(
    renderer: AbstractRenderer,
    solution: HelpSolution,
    input: GenerationInput,
    startStopOptions: StarterStopper.StartStopOptions
) : BuildDataCollector<PdfData>(renderer) {

    companion object {
        val COLLECTOR_KEY = Key.create<PdfData>(PdfCollector::class.java.name)
    }

    /**
     * Shared across all topics; `problemsAndClear` is read after each render so problems do not
     * carry over to the next topic.
     */
    private val pdfRenderer = PdfRenderer(solution, input, startStopOptions)

    /**
     * A list, so entries keep visiting order and duplicates are retained.
     */
    override fun dataStorageFactory(): Collection<PdfData> = ArrayList<PdfData>()

    override fun acceptsElement(element: ModelBaseElement<*>): Boolean {
        return element is ModelTagElement && "topic" == element.elementName
    }

    override fun extractAndStoreData(element: ModelBaseElement<*>) {
        val topic = element as? Topic ?: return
        var problemHolder: ProblemHolder? = null

        val allProblems = mutableListOf<RuntimeProblem>()
        var renderedContent = ""

        val tocElement = topic.associatedTocElement
        // Without a TOC root no index can be computed, so nothing is stored for this topic.
        val root = tocElement.owner.root ?: return

        try {
            renderedContent = pdfRenderer.process(topic)

            problemHolder = pdfRenderer.problemsAndClear
            // Error problems are raised as a render exception so the catch below copies the
            // holder's problem list.
            if (problemHolder.hasErrors()) {
                throw AbstractRenderer.RenderRuntimeException()
            }
        } catch (e: AbstractRenderer.RenderRuntimeException) {
            problemHolder?.problemsList?.let {
                allProblems.addAll(it)
            }
        } catch (t: Throwable) {
            // Any other failure is reduced to a single internal problem on the topic.
            val problem = RuntimeProblem.fromTemplate(ProblemId.Internal.INT008, topic)
            allProblems.add(problem)
        } finally {
            // Runs on success and failure alike; after a failure the content stays as the empty
            // string.
            val name = topic.containerFile.name
            // This is -1 if the TOC element is not among the root's descendants.
            val index = root.descendantElementsAsList.indexOf(topic.associatedTocElement)
            store(PdfData(name, renderedContent, topic, allProblems, index))
        }
    }

    override fun getCollectorKey(): Key<PdfData> {
        return COLLECTOR_KEY
    }

    val styles: Set<PdfCss>
        get() = pdfRenderer.styles
}
