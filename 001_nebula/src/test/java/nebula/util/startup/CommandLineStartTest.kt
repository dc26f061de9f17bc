/*
 * Runs the command-line build and the preview as child JVMs on the test's class path. It checks
 * exit codes, merged output, the web help archive, report.json and search hits. Most projects are
 * fresh copies of the sample resource, some altered to produce a broken reference or language
 * problems, while some tests run on the sample resource folder itself.
 */
package nebula.util.startup

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CommandLineStartTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val sample = File(javaClass.getResource("/sample")!!.toURI())

    /**
     * Exit code and the merged stdout and stderr of one child run.
     */
    private class Run(val code: Int, val output: String)

    /** `main` ends the process, so it runs in a child JVM on this test's class path. */
    private fun start(vararg args: String): Run = run("nebula.util.startup.CommandLineStart", *args)

    private fun preview(vararg args: String): Run = run("nebula.util.startup.PreviewStart", *args)

    private fun run(mainClass: String, vararg args: String): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, *args)
            .redirectErrorStream(true).start()
        // Output is read to the end before waitFor, so the child never blocks on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        return Run(process.waitFor(), output)
    }

    /**
     * A fresh copy of the sample that a test may change.
     */
    private fun sampleCopy(): File = tmp.newFolder().also { sample.copyRecursively(it, overwrite = true) }

    private fun brokenReferenceCopy(): File = sampleCopy().also {
        val topic = it.resolve("topics/start.topic")
        // Pointing the link at missing.md gives a REF002 problem in start.topic.
        topic.writeText(topic.readText().replace("href=\"guide.md\"", "href=\"missing.md\""))
    }

    @Test
    fun buildsTheSampleIntoTheWebHelpArchive() {
        val out = tmp.newFolder()
        val run = start(sample.path, out.path)
        // The output is the assertion message, so a failure shows what the child printed.
        assertEquals(run.output, 0, run.code)
        ZipFile(out.resolve("webHelpHI2-all.zip")).use { zip ->
            listOf("start.html", "guide.html", "HelpTOC.json", "config.json", "index.html").forEach { assertNotNull(it, zip.getEntry(it)) }
        }
        assertTrue(out.resolve("report.html").isFile)
        // The unchanged sample has no broken reference.
        assertFalse(ObjectMapper().readTree(out.resolve("report.json"))["testsErrors"].has("REF002"))
    }

    @Test
    fun brokenReferenceAndLanguageProblemAreReportedWithoutFailingTheBuild() {
        val project = brokenReferenceCopy()
        // Adds a badly written sentence to guide.md and misspells the link text in start.topic;
        // --check-text below turns on the language checks.
        project.resolve("topics/guide.md").appendText("\nThis are a sentense with erors.\n")
        project.resolve("topics/start.topic").let { it.writeText(it.readText().replace(">guide</a>", ">guidde</a>")) }
        val out = tmp.newFolder()
        val run = start(project.path, out.path, "--check-text")
        // Reference and language problems are reported, but the exit code stays 0.
        assertEquals(run.output, 0, run.code)
        assertTrue(run.output, run.output.contains("REF002: Referenced topic does not exist in start.topic"))
        assertTrue(Files.readString(out.resolve("report.json").toPath()).contains("\\\"missing.md\\\" in start.topic"))
        assertTrue(run.output, run.output.contains("LNG001"))
        assertTrue(run.output, run.output.contains("LNG001: Language problem in start.topic:3:59-"))
        assertTrue(ObjectMapper().readTree(out.resolve("report.json"))["testsWarnings"].has("LNG001"))
        // No progress lines starting with "Checking:" are printed.
        assertFalse(run.output, run.output.contains("Checking:"))
    }

    @Test
    fun testsArgumentPrintsTheChecksAsTestResults() {
        val project = brokenReferenceCopy()
        // --tests plain prints failed and passed checks as plain lines.
        val plain = start(project.path, tmp.newFolder().path, "--no-vcs", "--tests", "plain")
        assertEquals(plain.output, 0, plain.code)
        assertTrue(plain.output, plain.output.contains("Test failed: REF002: Referenced topic does not exist : \"missing.md\" in start.topic"))
        assertTrue(plain.output, plain.output.contains("Inspection passed: REF005"))

        val teamcity = start(project.path, tmp.newFolder().path, "--no-vcs", "--tests", "teamcity")
        assertEquals(teamcity.output, 0, teamcity.code)
        assertTrue(teamcity.output, teamcity.output.contains("##teamcity[testFailed name='REF002: Referenced topic does not exist' message='\"missing.md\" in start.topic"))
        assertTrue(teamcity.output, teamcity.output.contains("##teamcity[testFinished name='REF001: "))
        // The TeamCity format prints service messages instead of the plain lines.
        assertFalse(teamcity.output, teamcity.output.contains("Test failed:"))
    }

    @Test
    fun previewPrintsThePageItsProblemsAndSearchHits() {
        val project = brokenReferenceCopy()
        // The TF-IDF search on the broken copy still prints the page, its REF002 problem and a hit
        // whose URL has an anchor.
        val tfidf = preview(project.path, "start.html", "--search", "install")
        assertEquals(tfidf.output, 0, tfidf.code)
        assertTrue(tfidf.output, tfidf.output.contains("Welcome to Hello."))
        assertTrue(tfidf.output, tfidf.output.contains("REF002: Referenced topic does not exist in start.topic"))
        assertTrue(tfidf.output, tfidf.output.contains("\"url\":\"/hi/start.html#install\""))

        // --fulltext switches to the full-text index, here on the unchanged sample.
        val fulltext = preview(sample.path, "guide.html", "--search", "usage", "--fulltext")
        assertEquals(fulltext.output, 0, fulltext.code)
        assertTrue(fulltext.output, fulltext.output.contains("This guide shows"))
        assertTrue(fulltext.output, fulltext.output.contains("\"url\":\"/hi/guide.html#usage\""))

        // A page the instance lacks ends with a nonzero code and the "No page" message.
        val missing = preview(sample.path, "nope.html")
        assertNotEquals(0, missing.code)
        assertTrue(missing.output, missing.output.contains("No page nope.html"))
    }

    @Test
    fun aFolderWithoutDescriptorOrTopicsFails() {
        // Two empty folders: with no descriptor the build finds no current product and fails.
        val empty = start(tmp.newFolder().path, tmp.newFolder().path)
        assertNotEquals(0, empty.code)
        assertTrue(empty.output, empty.output.contains("no current product defined"))

        val project = sampleCopy()
        // Deleting every topic file leaves nothing to compile and fails the build.
        project.resolve("topics").listFiles()!!.forEach { it.delete() }
        val noTopics = start(project.path, tmp.newFolder().path)
        assertNotEquals(0, noTopics.code)
        assertTrue(noTopics.output, noTopics.output.contains("No articles to compile"))
    }
}
