/*
 * Collects the flat-XML form of each topic element together with a relative output path derived
 * from the product's table of contents. A topic is matched to the TOC entry whose topic equals its
 * file name. The path is built from that entry's TOC ancestors and then the file name. Each result
 * is stored as a path/XML pair.
 */
package nebula.core.compiler.renderer.article

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Pair
import java.nio.file.Path
import nebula.core.compiler.renderer.AbstractRenderer
import nebula.core.compiler.renderer.BuildDataCollector
import nebula.core.config.product.ProductProfile
import nebula.core.config.product.TocElement
import nebula.core.model.ModelBaseElement
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule
import nebula.util.SdsUtil

class FlatXmlCollector(renderer: AbstractRenderer) :
    BuildDataCollector<Pair<Path, String>>(renderer) {

    companion object {
        val COLLECTOR_KEY = Key.create<Pair<Path, String>>(FlatXmlCollector::class.java.name)
    }

    /**
     * A set, so an identical path/XML pair produced twice is kept once.
     */
    override fun dataStorageFactory(): Collection<Pair<Path, String>> = HashSet<Pair<Path, String>>()

    override fun acceptsElement(element: ModelBaseElement<*>) =
        element is ModelTagElement && element.elementName == "topic"

    override fun extractAndStoreData(element: ModelBaseElement<*>) {
        // If the module, solution or current product is missing, the element is skipped and
        // nothing is stored.
        val containingModule: HelpModule = element.containingModule ?: return
        val solution = containingModule.solution ?: return
        val currentProduct = solution.currentProduct ?: return

        val currentFileName = element.containerFile.name
        // Takes the first TOC entry pointing at this file; a topic absent from the TOC is silently
        // skipped.
        val tocElement: TocElement = currentProduct
            .descendantElementsAsList
            .filterIsInstance<TocElement>()
            .find { it.topic == currentFileName }
            ?: return

        val fullPath = computePath(tocElement, currentProduct, currentFileName)
        store(Pair.create(fullPath, adaptForFlatXml(element)))
    }

    // Drops the Ñ="..." attributes from the flat XML output
    private fun adaptForFlatXml(element: ModelBaseElement<*>) =
        element.toXml(SdsUtil.DataType.XML_FLAT).replace("Ñ=\"([^\"]*)\"\\s*".toRegex(), "")

    /**
     * Each TOC ancestor contributes its service-key user data, or its id when that is null, in the
     * order `ancestors` yields them. For example, "guide" then an unset entry with id "b1", plus
     * file "a.topic", gives guide/b1/a.topic.
     */
    private fun computePath(tocElement: TocElement, currentProduct: ProductProfile, currentFileName: String): Path {
        val pathComponents = tocElement.ancestors
            .filterIsInstance<TocElement>()
            .map { it.getUserData(currentProduct.getServiceKey<String>()) ?: it.id }
            .toMutableList()

        val declaredDescendantElementsSequence = tocElement.declaredDescendantElements
        // The entry's own segment is added only when it has declared descendants and a non-null
        // service-key value.
        if (!declaredDescendantElementsSequence.isEmpty()) {
            tocElement.getUserData(currentProduct.getServiceKey<String>())?.let { pathComponents.add(it) }
        }

        // `reduce` throws on an empty list, so with no segments the result is just the file name.
        val pathToTopic = if (pathComponents.isEmpty()) {
            Path.of("")
        } else {
            pathComponents
                .map { Path.of(it) }
                .reduce { accumulator, other -> accumulator.resolve(other) }
        }

        return pathToTopic.resolve(currentFileName)
    }

    override fun getCollectorKey() = COLLECTOR_KEY
}
