/*
 * Renders PlantUML text to SVG, checking a valid diagram's output and the problem reported for a
 * syntax error.
 */
package com.intellij.writerside.nebula.rendering

import nebula.core.compiler.ProblemId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlantUmlRendererTest {

    @Test
    fun diagramBecomesSvg() {
        val result = PlantUmlRenderer().render("@startuml\nAlice -> Bob : hello\n@enduml").toCompletableFuture().get()
        assertTrue(result.errors.toString(), !result.hasProblems)
        // The SVG must start with a style block.
        assertTrue(result.svg, result.svg.startsWith("<style>") && "<svg" in result.svg && "hello" in result.svg)
    }

    @Test
    fun syntaxErrorIsReportedAtItsLine() {
        val result = PlantUmlRenderer().render("@startuml\nAlice -> Bob : hi\nfoo bar ((\n@enduml").toCompletableFuture().get()
        val problem = result.errors.single()
        assertEquals(ProblemId.CodeBlock.CDE017, problem.id)
        assertEquals(3, problem.lineOffset)
    }
}
