/*
 * Produces element output by taking the Velocity template source that the solution holds for the
 * current build mode under the element's name, parsing it, and merging it with a context supplied
 * by the caller. render returns a VelocityResult holding either the rendered text or an MRK012
 * problem when no template exists. Parse failures and rendering exceptions are thrown instead. One
 * RuntimeInstance, configured by velocitySettings, is built on first use and reused by every
 * render of the same engine.
 */
package nebula.core.compiler.renderer

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.util.ThrowableComputable
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties
import nebula.core.compiler.BuildModeInfo
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpSolution
import org.apache.velocity.Template
import org.apache.velocity.VelocityContext
import org.apache.velocity.exception.VelocityException
import org.apache.velocity.runtime.RuntimeInstance
import org.apache.velocity.runtime.parser.ParseException
import org.apache.velocity.runtime.parser.node.SimpleNode

/** Parses and renders element templates with a lazily created velocity runtime. */
class VelocityEngine(private val solution: HelpSolution, private val mode: BuildModeInfo)  {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first renders share a single init.
     */
    val velocityRuntime: RuntimeInstance by lazy {
        val ri = RuntimeInstance()
        ri.setProperties(velocitySettings())
        ri.init()
        ri
    }

    @Throws(Exception::class)
    fun render(
        tagElement: ModelTagElement,
        contextProvider: ThrowableComputable<VelocityContext, Exception>
    ): VelocityResult {
        val elementName = tagElement.getElementName()
        // A missing template returns before the context provider runs, so no context is computed
        // for it.
        val node = doParseTemplate(elementName) ?: return templateNotFound(tagElement).toResult()

        val result = StringWriter()
        val context = contextProvider.compute()
        try {
            velocityRuntime.render(context, result, elementName, node)
        } catch (e: VelocityException) {
            // A ControlFlowException thrown inside template evaluation is unwrapped and rethrown
            // as itself, so callers see it rather than the Velocity wrapper. Other Velocity errors
            // are rethrown unchanged.
            val wrappedControlException = e.wrappedThrowable
            if (wrappedControlException is ControlFlowException) {
                throw wrappedControlException
            }
            throw e
        }

        return VelocityResult.success(result.toString())
    }

    /** Parses a template. */
    private fun doParseTemplate(elementName: String): SimpleNode? {
        // An element without a template gives null, reported as MRK012.
        val templateSource: String = solution.getVelocityTemplates(mode)[elementName] ?: return null

        // Velocity Template Language will use template name in error messages.
        val template = Template()
        template.setName(elementName)

        try {
            return velocityRuntime.parse(StringReader(templateSource), template)
        } catch (e: ParseException) {
            // The parse failure is wrapped with the element name, so the caller can tell which
            // template is broken.
            throw IllegalStateException("Cannot parse template for $elementName", e)
        }
    }

    private fun templateNotFound(element: ModelTagElement): RuntimeProblem {
        // The problem carries the element name and the mode's display name, which identifies the
        // missing template and the build mode it was looked up for.
        return RuntimeProblem.fromTemplate(ProblemId.Markup.MRK012, element, element.getElementName(), mode.displayName)
    }

    /**
     * Built through success or error, exactly one of render and problem is non-null.
     */
    data class VelocityResult(val render: String?, val problem: RuntimeProblem?) {
        companion object {
            internal fun success(render: String): VelocityResult {
                return VelocityResult(render, null)
            }

            internal fun error(problem: RuntimeProblem): VelocityResult {
                return VelocityResult(null, problem)
            }
        }
    }

    companion object {
        private fun velocitySettings(): Properties {
            val velocityProperties = Properties()
            // Suppresses velocity log messages
            velocityProperties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute")
            // disable VTL library auto-reload
            velocityProperties.setProperty("velocimacro.library.autoreload", "false")
            // Values reach templates without type conversion.
            velocityProperties.setProperty("runtime.conversion.handler", "none")
            // Whitespace around directives is handled in the backward-compatible "bc" mode.
            velocityProperties.setProperty("parser.space_gobbling", "bc")
            // With the empty check off, #if tests only null and boolean false, so an empty string
            // or collection counts as true.
            velocityProperties.setProperty("directive.if.empty_check", "false")
            velocityProperties.setProperty("resource.loader.file.cache", "true")
            // A value of -1 turns off modification checks, so cached file templates are not
            // reloaded.
            velocityProperties.setProperty("resource.loader.file.modification_check_interval", "-1")
            return velocityProperties
        }

        /**
         * Lets the not-found path return a problem as a failed result in a single expression.
         */
        private fun RuntimeProblem.toResult(): VelocityResult {
            return VelocityResult.error(this)
        }
    }
}
