/*
 * Opens the project once per class, creates a ProductCompiler only for its effect on the product,
 * and builds one generation input shared by all tests. The tests then render tags.topic with the
 * web and the PDF renderer and match the HTML with regular expressions. They also check the
 * collected images and PDF styles, and read validator problem ids from elements of bad.topic. All
 * model access runs inside readActionIfNeeded.
 */
package nebula.core.compiler.renderer.templates

import com.intellij.openapi.project.ProjectManager
import com.intellij.writerside.nebula.services.HelpSolutionProvider
import java.nio.file.Path
import nebula.core.compiler.GenerationInput
import nebula.core.compiler.GenerationInputImpl
import nebula.core.compiler.ProblemId
import nebula.core.compiler.ProductCompiler
import nebula.core.compiler.renderer.article.ImagesCollector
import nebula.core.compiler.renderer.article.PdfRenderer
import nebula.core.compiler.renderer.article.VelocityBasedRenderer
import nebula.core.content.article.tags.Chapter
import nebula.core.content.article.tags.CodeBlock
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpSolution
import nebula.util.readActionIfNeeded
import nebula.util.startup.StarterStopper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Renders the topics of the small project under resources/content through the real renderers.
 */
class TopicRenderingTest {
    companion object {
        /**
         * Set by loadProject before any test runs; reading them earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var solution: HelpSolution
        private lateinit var input: GenerationInput

        @BeforeClass
        @JvmStatic
        fun loadProject() {
            // The project folder is the one that holds project.ihp.
            val folder = Path.of(TopicRenderingTest::class.java.getResource("/content/project.ihp")!!.toURI()).parent
            val project = ProjectManager.getInstance().loadAndOpenProject(folder)
            solution = HelpSolutionProvider.getInstance(project).getHelpSolutionInstance().solution
            val starter = object : StarterStopper {
                // Builds a fresh options object, without PDF, on each call.
                override fun getOptions() = options(false)
                override fun closeProjectAndExit(resultCode: Int) {}
            }
            // The compiler stores the build settings (web path, version, ...) on the product.
            readActionIfNeeded { ProductCompiler(starter, solution.currentProduct!!) }
            // Created after the compiler, so it sees the settings the compiler stored on the
            // product.
            input = readActionIfNeeded { GenerationInputImpl.createForProduct(solution.currentProduct!!) }
        }

        /**
         * Only VCS, switched off, and the PDF switch differ from the builder defaults.
         */
        private fun options(pdf: Boolean) =
            StarterStopper.createOptionsBuilder().withVcsEnabled(false).withPdfBuildEnabled(pdf).build()

        /**
         * Root element of the named article; throws if the article or its root is missing.
         */
        private fun topic(name: String): ModelTagElement = solution.findArticle(name)!!.root!!

        /**
         * Each pattern is a regular expression searched anywhere in the HTML, so literal dots,
         * pipes and parentheses are escaped, as in pic\.png.
         */
        private fun assertHas(html: String, vararg patterns: String) =
            patterns.forEach { assertTrue("missing $it", Regex(it).containsMatchIn(html)) }
    }

    @Test
    fun topicRendersEachTagGroupIntoAFullPage() {
        // Construction and rendering both run under the read action.
        val renderer = readActionIfNeeded { VelocityBasedRenderer(solution, input, options(false)) }
        // process returns the full page, starting at the doctype.
        val html = readActionIfNeeded { renderer.process(topic("tags.topic")) }
        // page
        assertHas(html, "^<!DOCTYPE html", "<title>Tags &amp; more</title>", "<meta property=\"og:title\" content=\"Tags &amp; more\">",
            "<!-- Open Graph -->", "<script type=\"application/json\" id=\"virtual-toc-data\">", "data-template=\"article\"")
        // An & in the title must appear as &amp; exactly once, never as &amp;amp;.
        assertFalse("escaped twice", "&amp;amp;" in html)
        // inline
        assertHas(html, "<b id=\"[^\"]+\">bold</b>", "<em id=\"[^\"]+\">italic</em>", "<u id=\"[^\"]+\">under</u>",
            "<span class=\"text-line-through\" id=\"[^\"]+\">gone</span>", "<span class=\"control\" id=\"[^\"]+\">OK</span>",
            "<span class=\"emphasis\"[^>]*>stress</span>", "<span class=\"filepath\"[^>]*>a/b.txt</span>",
            "<code class=\"code\"[^>]*>x = 1</code>", "<font style=\"color: #ff0000\"[^>]*>red</font>",
            "<a id=\"[^\"]+\" href=\"#steps\"[^>]*>jump</a> <span id=\"[^\"]+\">Hammer</span> <span id=\"[^\"]+\"></span>",
            "<span class=\"tooltip\" id=\"[^\"]+\" title=\"Application programming interface\">API</span>")
        // admonitions, lists, tables, tabs
        assertHas(html, "<aside class=\"prompt\" data-type=\"note\"", "<aside class=\"prompt\" data-type=\"tip\"",
            "<aside class=\"prompt\" data-type=\"warning\"", "<ol class=\"list _decimal\"[^>]*type=\"1\"",
            "<dl[^>]*data-style=", "<dt[^>]*>Term</dt><dd", "<div class=\"table-wrapper\"><table",
            "<div class=\"tabs\"", "<div class=\"tabs__content\"[^>]*data-title=\"First &amp; only\"")
        // procedures, code, images
        assertHas(html, "<section class=\"procedure-steps\"", "<h3 id=\"steps\" data-toc=\"steps\">Steps</h3>",
            "<div class=\"code-block\"", "val x = 1", "<img[^>]*src=\"[^\"]*pic\\.png\"", "alt=\"Picture\"")
        // the icon's image goes to the output with the other images
        assertEquals(setOf("pic.png", "icon.png"), renderer.getCollectorStoredData(ImagesCollector.COLLECTOR_KEY).map { it.name }.toSet())
    }

    @Test
    fun pdfHtmlCarriesTheStylesItUses() {
        // options(true) enables the PDF build for this renderer.
        val renderer = readActionIfNeeded { PdfRenderer(solution, input, options(true)) }
        val html = readActionIfNeeded { renderer.process(topic("tags.topic")) }
        // Ids and anchors here carry the topic prefix tags#, as in href="#tags#steps".
        assertHas(html, "<section class=\"topic\">", "class=\"prompt flex bordered-element-rounded note detached\"",
            "<b id=\"tags#[^\"]+\">bold</b>", "<span class=\"control\" id=\"tags#[^\"]+\">OK</span>", "data-style=",
            "jump \\(<a href=\"#tags#steps\">", "<code>ls\n\\| sort</code>")
        // Names of the styles the renderer collected while processing the topic.
        val names = renderer.styles.map { it.name }
        listOf("root", "topic", "article", "main-title", "note", "tip", "warning", "control", "inline-code",
            "code-block", "list-decimal", "list-item", "detached").forEach { assertTrue("style $it", it in names) }
        // A style the topic does not use, such as see-also-card, must be left out.
        assertFalse("unused style", "see-also-card" in names)
    }

    @Test
    fun chapterValidatorReportsAnOutOfRangeLevel() {
        val problems = readActionIfNeeded {
            // compliesToRules runs the validation that fills the chapter's errors, so it is called
            // before they are read.
            val chapter = topic("bad.topic").childElementsAsList.first { it is Chapter }
            assertFalse(chapter.compliesToRules())
            chapter.errors.map { it.key }
        }
        // MRK038 is the id expected for a chapter level out of range.
        assertTrue(problems.toString(), ProblemId.Markup.MRK038 in problems)
    }

    @Test
    fun emptyEntryInIncludeLinesIsReported() {
        val problems = readActionIfNeeded {
            // The first code block of bad.topic; the test expects no content for it and a CDE007
            // error.
            val code = topic("bad.topic").childElementsAsList.first { it is CodeBlock } as CodeBlock
            assertNull(code.content)
            code.errors.map { it.key }
        }
        assertTrue(problems.toString(), ProblemId.CodeBlock.CDE007 in problems)
    }
}
