/*
 * Maps the control element to an inline template that uses the control CSS class.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class ControlTemplate : AbstractInlineSectionAwareTemplate() {
    override val elementName: String = "control"
    override val cssClass: String = "control"
}
