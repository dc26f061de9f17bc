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

    private class Run(val code: Int, val output: String)

    /** `main` ends the process, so it runs in a child JVM on this test's class path. */
    private fun start(vararg args: String): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "nebula.util.startup.CommandLineStart", *args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return Run(process.waitFor(), output)
    }

    private fun sampleCopy(): File = tmp.newFolder().also { sample.copyRecursively(it, overwrite = true) }

    @Test
    fun buildsTheSampleIntoTheWebHelpArchive() {
        val out = tmp.newFolder()
        val run = start(sample.path, out.path)
        assertEquals(run.output, 0, run.code)
        ZipFile(out.resolve("webHelpHI2-all.zip")).use { zip ->
            listOf("start.html", "guide.html", "HelpTOC.json", "config.json", "index.html").forEach { assertNotNull(it, zip.getEntry(it)) }
        }
        assertTrue(out.resolve("report.html").isFile)
        assertFalse(ObjectMapper().readTree(out.resolve("report.json"))["testsErrors"].has("REF002"))
    }

    @Test
    fun brokenReferenceAndLanguageProblemAreReportedWithoutFailingTheBuild() {
        val project = sampleCopy()
        val topic = project.resolve("topics/start.topic")
        topic.writeText(topic.readText().replace("href=\"guide.md\"", "href=\"missing.md\""))
        project.resolve("topics/guide.md").appendText("\nThis are a sentense with erors.\n")
        val out = tmp.newFolder()
        val run = start(project.path, out.path, "--check-text")
        assertEquals(run.output, 0, run.code)
        assertTrue(run.output, run.output.contains("REF002: Referenced topic does not exist in start.topic"))
        assertTrue(Files.readString(out.resolve("report.json").toPath()).contains("\\\"missing.md\\\" in start.topic"))
        assertTrue(run.output, run.output.contains("LNG001"))
    }

    @Test
    fun aFolderWithoutDescriptorOrTopicsFails() {
        val empty = start(tmp.newFolder().path, tmp.newFolder().path)
        assertNotEquals(0, empty.code)
        assertTrue(empty.output, empty.output.contains("no current product defined"))

        val project = sampleCopy()
        project.resolve("topics").listFiles()!!.forEach { it.delete() }
        val noTopics = start(project.path, tmp.newFolder().path)
        assertNotEquals(0, noTopics.code)
        assertTrue(noTopics.output, noTopics.output.contains("No articles to compile"))
    }
}
