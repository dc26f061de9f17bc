/*
 * Writes JUnit run events and inspection results to a PrintStream in one of two formats: plain
 * readable lines or TeamCity service messages. The abstract base extends JUnit's RunListener, so
 * test callbacks come from the JUnit runner, while suite and inspection events arrive through the
 * four abstract methods that callers invoke directly. The companion extension picks the format
 * from the start/stop options. Both subclasses share the location parsing and test-name extraction
 * defined in the base.
 */
package nebula.core.compiler.artifacts

import java.io.PrintStream
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.util.TextUtils
import nebula.util.startup.StarterStopper
import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.Failure
import org.junit.runner.notification.RunListener

abstract class JUnitReporter(@JvmField val out: PrintStream) : RunListener() {
  abstract fun startSuite(suiteName: String)
  abstract fun finishSuite(suiteName: String)
  abstract fun inspectionPassed(problemId: ProblemId)
  abstract fun inspectionFailed(problem: RuntimeProblem)

  /**
   * Keeps only the part after the last " -> " and splits it on ":" at most three ways. For
   * example, "a.kt:3 -> b.kt:12:5" gives filename "b.kt" and line "12", and a location with no
   * colon gets line "0".
   */
  protected fun extractProblemLocation(location: String): ProblemLocation {
    val finalLocation = location.substringAfterLast(" -> ")
    val lastFileAndLine = finalLocation.split(":", limit = 3)
    return ProblemLocation(lastFileAndLine[0], lastFileAndLine.getOrNull(1) ?: "0")
  }

  protected data class ProblemLocation(val filename: String, val line: String)

  /**
   * Returns the text between the first "[" and the last "]" when the method name has a bracket,
   * otherwise the text between the first "(" and the last ")". For example, "check[foo.md]" yields
   * "foo.md". A description with no method name, such as a class-level one, yields an empty
   * string.
   */
  protected fun Description.getTestName(): String {
    val methodName = this.methodName ?: return ""
    return when {
      methodName.contains("[") -> methodName.substringAfter("[").substringBeforeLast("]")
      methodName.contains("(") -> methodName.substringAfter("(").substringBeforeLast(")")
      else -> methodName
    }
  }

  private class JUnitSimpleReporter(out: PrintStream) : JUnitReporter(out) {
    override fun startSuite(suiteName: String) {
      out.println("Checking: $suiteName started...")
    }

    override fun finishSuite(suiteName: String) {
      out.println("Checking: $suiteName finished.")
    }

    override fun inspectionPassed(problemId: ProblemId) {
      out.println("Inspection passed: $problemId")
    }

    override fun inspectionFailed(problem: RuntimeProblem) {
      out.println("Inspection failed: ${problem.key} : ${problem.message}")
      // File and line entries are printed only when there are several locations, so a
      // single-location problem shows just the key and the message.
      if (problem.locations.size > 1) {
        problem.locations.forEach {
          val location = extractProblemLocation(it)
          val (filename, line) = location
          out.println("\tfile: $filename, line: $line")
        }
      }
    }

    override fun testFailure(failure: Failure) {
      val description = failure.description
      val testName = description.getTestName()
      out.println("Test failed: $testName : ${failure.message}")
    }

    override fun testIgnored(description: Description) {
      out.println("Test ignored: ${description.getTestName()}")
    }
  }

  private class JUnitTeamcityReporter(out: PrintStream) : JUnitReporter(out) {
    override fun startSuite(suiteName: String) {
      out.printf("##teamcity[testSuiteStarted name='%s']%n", suiteName)
    }

    override fun finishSuite(suiteName: String) {
      out.printf("##teamcity[testSuiteFinished name='%s']%n", suiteName)
    }

    /**
     * Start and finish events are reported only in this format; the plain reporter prints nothing
     * for them.
     */
    override fun testStarted(description: Description) {
      out.printf("##teamcity[testStarted name='%s' captureStandardOutput='true']%n", description.getTestName().escapeForTeamCity())
    }

    override fun testFinished(description: Description) {
      out.printf("##teamcity[testFinished name='%s']%n", description.getTestName().escapeForTeamCity())
    }

    override fun testFailure(failure: Failure) {
      val description = failure.description
      val name = description.getTestName().escapeForTeamCity()
      val message = failure.message.orEmpty().escapeForTeamCity()
      // The details attribute is always sent empty, so only the escaped failure message reaches
      // TeamCity.
      out.printf("##teamcity[testFailed name='%s' message='%s' details='%s']%n", name, message, "")
    }

    override fun testIgnored(description: Description) {
      out.printf("##teamcity[testIgnored name='%s' message='%s']%n", description.getTestName().escapeForTeamCity(), "")
    }

    override fun testRunFinished(result: Result) {

    }

    override fun inspectionPassed(problemId: ProblemId) {
      val description = problemId.description
      // The same combined text fills both the name and description attributes, while the id is
      // printed as the raw problemId without escaping.
      val nameAndDescription = "$problemId — ${description.escapeForTeamCity()}"
      out.printf(
        "##teamcity[inspectionType id='%s' name='%s' category='%s' description='%s']\n",
        problemId,
        nameAndDescription,
        problemId.categoryName.escapeForTeamCity(),
        nameAndDescription
      )
    }

    override fun inspectionFailed(problem: RuntimeProblem) {
      // Line breaks become "<br/>" before escaping, so the message stays on one service-message
      // line. One inspection message is printed per location, and a problem with no locations
      // prints nothing.
      val message = problem.message.replace("\\R".toRegex(), "<br/>").escapeForTeamCity()
      problem.locations.forEach {
        val location = extractProblemLocation(it)
        val (filename, line) = location
        out.printf("##teamcity[inspection typeId='%s' message='%s' file='%s' line='%s']\n", problem.key, message, filename.escapeForTeamCity(), line)
      }
    }

    /**
     * The bar is replaced first, so that the bars added for the later characters are not doubled
     * again.
     */
    private fun String.escapeForTeamCity(): String {
      return TextUtils.ReplaceAll.`in`(this)
        .what("\\|").with("||").perform()
        .what("\\n").with("|n").perform()
        .what("\\r").with("|r").perform()
        .what("\\[").with("|[").perform()
        .what("]").with("|]").perform()
        .what("\\)").with("|)").perform()
        .what("\\(").with("|(").perform()
        .what("'").with("|'").perform()
        .toString()
    }
  }

  companion object {
    @JvmStatic
    fun StarterStopper.StartStopOptions.createJUnitReporter(out: PrintStream): JUnitReporter {
      // The stream is handed to the chosen reporter unchanged; only the options decide which
      // format is used.
      return if (isOutputTestForTeamCity()) JUnitTeamcityReporter(out) else JUnitSimpleReporter(out)
    }
  }
}
