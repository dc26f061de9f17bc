/*
 * Declares what a renderer offers: turning one model element or a collection of them into a
 * String. It also exposes the solution, problem tracking, start/stop options, the Velocity
 * runtime, the generation input and build data collectors.
 */
package nebula.core.compiler.renderer

import com.intellij.openapi.util.Key
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.ProblemHolder
import nebula.core.model.ModelBaseElement
import nebula.core.project.HelpSolution
import nebula.util.startup.StarterStopper
import org.apache.velocity.runtime.RuntimeInstance

interface Renderer {

    @Throws(Exception::class)
    fun <T : ModelBaseElement<*>> process(element: T): String

    @Throws(Exception::class)
    fun <T : ModelBaseElement<*>> process(elements: Collection<T>): String

    // Returns the collected problems and clears them
    val problemsAndClear: ProblemHolder

    // Gets access to the solution
    fun getSolution(): HelpSolution

    val problemHolder: ProblemHolder

    val startStopOptions: StarterStopper.StartStopOptions

    val velocityRuntime: RuntimeInstance
    val generationInput: GenerationInput

    /**
     * Collectors are looked up by a typed Key, so the data comes back as the key's type T.
     */
    fun <T : Any?> getCollector(collectorKey: Key<T>): BuildDataCollector<T>

    fun <T : Any?> getCollectorStoredData(collectorkey: Key<T>): Collection<T>
}
