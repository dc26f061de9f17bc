package com.intellij.writerside.nebula.text

import com.intellij.writerside.nebula.IdeTestProject
import nebula.core.compiler.ProblemHolder
import org.junit.Assert.assertTrue
import org.junit.Test

class GrazieTextCheckerTest {

    @Test
    fun badSentenceGivesAProblem() {
        val problems = GrazieTextChecker().check(IdeTestProject.article("notes.md"), IdeTestProject.solution.currentProduct)
        assertTrue(problems.isNotEmpty())
        val holder = ProblemHolder()
        problems.forEach { it.addToProblemHolder(holder) }
        assertTrue(holder.problemsList.toString(), holder.problemsList.all { it.key == GrazieTextChecker.LanguageProblem.LNG001 })
    }
}
