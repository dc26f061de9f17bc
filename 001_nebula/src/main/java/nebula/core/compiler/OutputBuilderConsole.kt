/*
 * Writes to an IntelliJ ConsoleView, holding the console's monitor for every write. This keeps a
 * whole list from buildAndPrint together against other callers that lock the same console.
 */
package nebula.core.compiler

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType

class OutputBuilderConsole(private val console: ConsoleView) : OutputBuilder() {

    override fun print(text: String) {
        synchronized(console) {
            console.print(text, ConsoleViewContentType.NORMAL_OUTPUT)
        }
    }

    override fun buildAndPrint(outLines: List<OutputLine>) {
        synchronized(console) {
            outLines.forEach {
                // Link entries print as hyperlinks, and their contentType is not used.
                if (it.isLink)
                    console.printHyperlink(it.text, it.hyperlinkInfo)
                else console.print(it.text, it.contentType)
            }
        }
    }
}
