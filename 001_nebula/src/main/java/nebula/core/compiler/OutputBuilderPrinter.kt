package nebula.core.compiler

import java.io.PrintStream

/**
 * Prints the build output to a stream; links are printed as their plain text.
 */
class OutputBuilderPrinter(private val stream: PrintStream) : OutputBuilder() {

    override fun print(text: String) {
        synchronized(stream) {
            stream.print(text)
        }
    }

    override fun buildAndPrint(outLines: List<OutputLine>) {
        synchronized(stream) {
            outLines.forEach { stream.print(it.text) }
        }
    }
}
