/*
 * Implements the "convert" command. It reads every record from the Algolia index directory,
 * converts the records with TfidfIndexConverter at the requested precision, and writes the result
 * as Gson JSON to the tfidf path.
 */
package com.intellij.writerside.search

import com.google.gson.Gson
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "convert",
    version = ["1.0"],
    mixinStandardHelpOptions = true,
    description = ["Converts indexes to Tfidf format"]
)
class ConvertIndexesToTfidf : Callable<Int> {
    @CommandLine.Option(
        names = ["--algolia-indexes"],
        required = true,
        description = ["Algolia indexes path"]
    )
    private lateinit var algoliaIndexPath: String

    @CommandLine.Option(
        names = ["--tfidf-index"],
        required = true,
        description = ["Tfidf index path"]
    )
    private lateinit var tfidfIndexPath: String

    @CommandLine.Option(
        names = ["--precision"],
        required = false,
        description = ["Precision in the TfIdf index"],
        defaultValue = "3"
    )
    /**
     * Kept as a string, with a default of "3", so that call can validate it and report an error
     * itself.
     */
    private lateinit var precision: String

    override fun call(): Int {
        // Input such as "abc" or "0" prints the message and returns exit code 1 before any index
        // is read or written.
        val precisionValue = precision.toIntOrNull()
        if (precisionValue == null || precisionValue < 1) {
            println("Precision must be an integer greater than 0")
            return 1
        }

        val indexes = AlgoliaIndexReader(algoliaIndexPath).getAllIndexRecords()
        val tfidfIndex = TfidfIndexConverter.convert(indexes, precisionValue)
        val file = File(tfidfIndexPath)
        // writeText replaces any existing file at this path.
        file.writeText(Gson().toJson(tfidfIndex))
        return 0
    }
}
