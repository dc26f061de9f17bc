/*
 * Maps the path element to the filepath CSS class rather than to path.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class PathTemplate : AbstractInlineSectionAwareTemplate() {
    override val elementName: String = "path"
    override val cssClass: String = "filepath"
}
