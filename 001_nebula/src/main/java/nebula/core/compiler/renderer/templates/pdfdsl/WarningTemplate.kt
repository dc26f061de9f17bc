package nebula.core.compiler.renderer.templates.pdfdsl

/**
 * The base picks the "warning" colour and icon by this element name.
 */
internal class WarningTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName: String = "warning"
}
