/*
 * Renders PlantUML source to SVG wrapped in theme-aware HTML, or reports problems when a diagram
 * cannot be built. The render method splits the text into blocks, exports each block's diagram
 * into one shared byte stream and collects problems as it goes, with mapUmlError turning each
 * PlantUML error into a problem with a one-based line. Each result is an already-completed future,
 * so rendering runs on the caller's thread.
 */
package com.intellij.writerside.nebula.rendering

import com.intellij.openapi.components.Service
import com.intellij.util.application
import com.intellij.writerside.nebula.javascript.DetachedRuntimeProblem
import com.intellij.writerside.nebula.javascript.SVGResult

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

import nebula.core.compiler.ProblemId

import net.sourceforge.plantuml.BlockUml
import net.sourceforge.plantuml.ErrorUml
import net.sourceforge.plantuml.ErrorUmlType
import net.sourceforge.plantuml.FileFormat
import net.sourceforge.plantuml.FileFormatOption
import net.sourceforge.plantuml.SourceStringReader
import net.sourceforge.plantuml.error.PSystemError

@Service
class PlantUmlRenderer {

    companion object {
        /**
         * Looks up the application-level instance of this service.
         */
        val applicationService: PlantUmlRenderer
            get() = application.getService(PlantUmlRenderer::class.java)
    }


    fun render(content: String): CompletionStage<SVGResult> {

        // Blank input succeeds with empty output and never reaches PlantUML.
        if (content.isBlank()) {
            return CompletableFuture.completedFuture(SVGResult.Ok(""))
        }

        val reader = SourceStringReader(content)
        val os = ByteArrayOutputStream()
        val problems = mutableListOf<DetachedRuntimeProblem>()

        // Non-blank text with no diagram block fails as a whole.
        if (reader.blocks.isEmpty()) {
            return CompletableFuture.completedFuture(
                SVGResult.Fail(
                    DetachedRuntimeProblem(ProblemId.CodeBlock.CDE018)
                )
            )
        }

        reader.blocks.forEach { block ->
            val bd = block.diagram
            // A block without a diagram adds a problem and is not exported.
            if (bd == null) {
                problems += DetachedRuntimeProblem(ProblemId.Internal.INT004)
                return@forEach
            }
            // Only error diagrams add problems; other diagrams add an empty list.
            problems += if (bd is PSystemError) {
                bd.errorsUml.map { error -> mapUmlError(block, error) }
            } else emptyList()

            // Every block writes into the same stream, so several diagrams come out as SVGs joined
            // end to end.
            bd.exportDiagram(os, 0, FileFormatOption(FileFormat.SVG))
        }
        os.close()
        // A single problem discards the output of every block, including the ones that rendered.
        if (problems.isNotEmpty()) {
            return CompletableFuture.completedFuture(SVGResult.Fail(problems))
        }
        val svg = String(os.toByteArray(), Charset.forName("UTF-8"))
        // Inverts the diagram colours under the dark theme and makes wide diagrams scroll horizontally
        return CompletableFuture.completedFuture(
            SVGResult.Ok(
                "<style>.theme-dark .plantuml > svg {filter: hue-rotate(180deg) invert(0.9);}div.plantuml {overflow-x: auto;}</style><div class=\"plantuml\">$svg</div>"
            )
        )
    }

    private fun mapUmlError(block: BlockUml, error: ErrorUml): DetachedRuntimeProblem {
        // first throws if no source line has the error's location.
        val errorLine = block.data.first { it.location == error.lineLocation }
        // ErrorUml has no getter for its type; its text starts with the type name.
        return if (error.toString().startsWith(ErrorUmlType.SYNTAX_ERROR.name)) {
            DetachedRuntimeProblem(
                ProblemId.CodeBlock.CDE017,
                errorLine.location.position + 1,
                errorLine.string
            )
        } else {
            // Other error types report the diagram's own message, not the source line.
            DetachedRuntimeProblem(
                ProblemId.Internal.INT004,
                errorLine.location.position + 1,
                block.diagram.warningOrError
            )
        }
    }
}
