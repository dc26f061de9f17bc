/*
 * Renders the warning element as an admonition block of type warning.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class WarningTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName: String = "warning"
    override val type: String = "warning"
}
