package nebula.core.compiler.renderer.templates.pdfdsl

/**
 * The base picks the "tip" colour and icon by this element name.
 */
internal class TipTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName: String = "tip"
}
