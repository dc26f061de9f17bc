/*
 * Runs the program's command-line entry in a child JVM and checks its exit code, its merged output
 * and the index file it writes. The convert case reads the JSON back and checks the document URLs,
 * and that every idf and tfidf weight is positive and cut to the requested precision. The two
 * refusal cases expect exit code 1 and a message.
 */
package com.intellij.writerside.search

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class CommandsTest {
  private val records = "src/test/resources/records"
  /**
   * JUnit 4 makes a new instance for each test, so each test gets its own fresh temporary
   * directory, and the refused conversion can check that nothing was written there.
   */
  private val out = Files.createTempDirectory("search").resolve("index.json").toFile()

  /** Runs the jar's main in a new JVM and gives its exit code and output. */
  private fun main(vararg args: String): Pair<Int, String> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.intellij.writerside.search.WritersideSearchApplicationKt", *args)
      .redirectErrorStream(true).start()
    // Reading all the output before waitFor keeps the child from stalling on a full pipe.
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
  }

  @Test
  fun convertWritesIndexWithRoundedWeights() {
    assertEquals(0, main("convert", "--algolia-indexes", records, "--tfidf-index", out.path, "--precision", "2").first)
    val index = JsonParser.parseString(out.readText()).asJsonObject
    val documents = index.getAsJsonArray("documents").map { it.asJsonObject }
    assertEquals(setOf("https://docs.example/getting-started.html", "https://docs.example/search-server.html"),
      documents.map { it["url"].asString }.toSet())
    val weights = index.getAsJsonObject("idf").entrySet().map { it.value.asDouble } +
      documents.flatMap { d -> d.getAsJsonObject("tfidf").entrySet().map { it.value.asDouble } }
    // Precision 2 holds when the weight times 100 is within 1e-9 of an integer: for example, 0.37
    // gives 37.0.
    assertTrue(weights.all { it > 0 && Math.abs(it * 100 - Math.round(it * 100)) < 1e-9 })
  }

  @Test
  fun convertRefusesPrecisionZero() {
    val (code, output) = main("convert", "--algolia-indexes", records, "--tfidf-index", out.path, "--precision", "0")
    assertEquals(1, code)
    assertTrue(output.contains("Precision must be an integer greater than 0"))
    assertFalse(out.exists())
  }

  @Test
  fun runRefusesBothIndexPaths() {
    val (code, output) = main("run", "--algolia-indexes", records, "--tfidf-index", "src/test/resources/index.json")
    assertEquals(1, code)
    assertTrue(output.contains("Either algolia-indexes or tfidf-index must be specified"))
  }
}
