package nebula.core.compiler.renderer.templates.pdfdsl

/**
 * The base picks the "note" colour and icon by this element name.
 */
internal class NoteTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName: String = "note"
}
