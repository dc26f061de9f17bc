/*
 * Maps the ui-path element to an inline template that uses the ui-path class.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class UiPathTemplate : AbstractInlineSectionAwareTemplate() {
    override val elementName: String = "ui-path"
    override val cssClass: String = "ui-path"
}
