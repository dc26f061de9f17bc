/*
 * Shared fixture for the IDE tests that opens the project under /ide/project on first use. On the
 * first page request it compiles the current product once into a temporary folder and keeps every
 * entry of the resulting zip in memory as text, keyed by entry name. Both values are lazy, so
 * every test in the JVM reuses them.
 */
package com.intellij.writerside.nebula

import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import com.intellij.writerside.nebula.services.NebulaHelpSolutionWrapper
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipFile
import nebula.core.compiler.ProductCompiler
import nebula.core.content.article.Article
import nebula.util.readActionIfNeeded
import nebula.util.startup.StarterStopper

/**
 * The help solution of the small project in src/test/resources/ide/project, opened once, and its
 * pages, built once.
 */
object IdeTestProject {
    val solution: NebulaHelpSolutionWrapper by lazy {
        val root = Paths.get(IdeTestProject::class.java.getResource("/ide/project")!!.toURI())
        HelpSolutionProvider.getInstance(ProjectManager.getInstance().loadAndOpenProject(root)).getHelpSolutionInstance()
    }

    fun article(fileName: String): Article = solution.findArticle(solution.currentModule.name, fileName)!!

    private val pages: Map<String, String> by lazy {
        val out = Files.createTempDirectory("ide-pages")
        val options = StarterStopper.createOptionsBuilder().withVcsEnabled(false).build()
        val starter = object : StarterStopper {
            override fun getOptions() = options
            // An exit request during the build throws, so it fails the calling test instead of
            // going unnoticed.
            override fun closeProjectAndExit(resultCode: Int) = error("exit $resultCode")
        }
        readActionIfNeeded { ProductCompiler(starter, solution.currentProduct) }.compile(out.toString()).get()
        // Takes the first .zip file the build wrote into the folder.
        val zip = Files.list(out).use { files -> files.filter { it.toString().endsWith(".zip") }.findFirst().get() }
        ZipFile(zip.toFile()).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } }
    }

    fun page(name: String): String = pages.getValue(name)
}
