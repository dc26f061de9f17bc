/*
 * Renders the note element as an admonition block of type note.
 */
package nebula.core.compiler.renderer.templates.htmldsl

class NoteTemplate : AbstractAdmonitionBlockTemplate() {
    override val elementName: String = "note"
    override val type: String = "note"
}
