/*
 * Builds console output as a list of OutputLine pieces. The add* helpers append text, newline or
 * link entries to a list the caller owns, and a subclass's buildAndPrint writes the finished list.
 * print and println write plain text at once.
 */
package nebula.core.compiler

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.ui.ConsoleViewContentType

abstract class OutputBuilder {
    /**
     * isLink defaults to whether hyperlinkInfo is set, but a caller can pass it explicitly to
     * override that.
     */
    data class OutputLine(
        val text: String, val hyperlinkInfo: HyperlinkInfo? = null,
        val contentType: ConsoleViewContentType = ConsoleViewContentType.NORMAL_OUTPUT,
        val isLink: Boolean = hyperlinkInfo != null
    )

    abstract fun print(text: String)

    fun println(text: String) = print("$text\n")

    abstract fun buildAndPrint(outLines: List<OutputLine>)

    /**
     * A null contentType becomes NORMAL_OUTPUT, so the add* helpers can pass null to get the
     * default type.
     */
    private fun createOutputLine(
        line: String, hyperlinkInfo: HyperlinkInfo?,
        contentType: ConsoleViewContentType?
    ): OutputLine =
        OutputLine(
            line, hyperlinkInfo,
            contentType ?: ConsoleViewContentType.NORMAL_OUTPUT
        )

    private fun createNewLine(): OutputLine = createOutputLine("\n", null, null)

    fun addText(outLines: MutableList<OutputLine>, line: String, contentType: ConsoleViewContentType? = null) {
        outLines.add(createOutputLine(line, null, contentType))
    }

    fun addTextNewLine(outLines: MutableList<OutputLine>, line: String, contentType: ConsoleViewContentType? = null) {
        outLines.add(createOutputLine(line, null, contentType))
        // The newline goes in as its own entry after the text, not appended to the string.
        outLines.add(createNewLine())
    }

    fun addNewLine(outLines: MutableList<OutputLine>) {
        outLines.add(createNewLine())
    }

    fun addLink(outLines: MutableList<OutputLine>, linkText: String, hyperlinkInfo: HyperlinkInfo) {
        outLines.add(createOutputLine(linkText, hyperlinkInfo, null))
    }
}
