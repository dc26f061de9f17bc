/*
 * Renders the tip element as an admonition block of type tip.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class TipTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName: String = "tip"
    override val type: String = "tip"
}
