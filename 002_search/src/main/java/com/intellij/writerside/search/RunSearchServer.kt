/*
 * Implements the "run" command. Its options are all optional: the paths and password default to
 * empty strings and the engine defaults to TFIDF. call copies them into Spring default properties
 * and starts WritersideSearchApplication with them.
 */
package com.intellij.writerside.search

import org.springframework.boot.SpringApplication
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "run",
    version = ["1.0"],
    mixinStandardHelpOptions = true,
    description = ["Runs the search server"]
)
class RunSearchServer : Callable<Int> {
    @CommandLine.Option(
        names = ["--algolia-indexes"],
        description = ["Algolia indexes path"]
    )
    private var algoliaIndexPath: String = ""

    @CommandLine.Option(
        names = ["--tfidf-index"],
        description = ["Tfidf index path"]
    )
    private var tfidfIndexPath: String = ""

    /**
     * The converter lets the engine be given in any case, for example "fulltext".
     */
    @CommandLine.Option(
        names = ["--engine"],
        description = ["Search engine"],
        converter = [CaseInsensitiveEngineConverter::class]
    )
    private var engine: Engine = Engine.TFIDF

    @CommandLine.Option(
        names = ["--password"],
        description = ["Passphrase for updating the index"],
    )
    private var password: String = ""

    override fun call(): Int {
        // Spring gives default properties the lowest precedence, so the same keys set in other
        // property sources override these values. The engine is passed by its enum name, for
        // example "TFIDF".
        val properties = mapOf(
            "index.algoliaIndexPath" to algoliaIndexPath,
            "index.tfidfIndex" to tfidfIndexPath,
            "search.engine" to engine.name,
            "index.password" to password
        )

        val application = SpringApplication(WritersideSearchApplication::class.java)
        application.setDefaultProperties(properties)
        application.run()
        // Returns 0 after SpringApplication.run has returned.
        return 0
    }
}
