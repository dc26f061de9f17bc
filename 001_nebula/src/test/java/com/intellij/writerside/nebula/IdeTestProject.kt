package com.intellij.writerside.nebula

import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import java.nio.file.Paths
import nebula.core.content.article.Article

/**
 * The help solution of the small project in src/test/resources/ide/project, opened once.
 */
object IdeTestProject {
    val solution: NebulaHelpSolutionWrapper by lazy {
        val root = Paths.get(IdeTestProject::class.java.getResource("/ide/project")!!.toURI())
        HelpSolutionProvider.getInstance(ProjectManager.getInstance().loadAndOpenProject(root)).getHelpSolutionInstance()
    }

    fun article(fileName: String): Article = solution.findArticle(solution.currentModule.name, fileName)!!
}
