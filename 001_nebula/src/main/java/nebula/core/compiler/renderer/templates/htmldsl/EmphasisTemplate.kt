/*
 * Maps the emphasis element to an inline template that uses the emphasis CSS class.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class EmphasisTemplate : AbstractInlineSectionAwareTemplate() {
    override val elementName: String = "emphasis"
    override val cssClass: String = "emphasis"
}
