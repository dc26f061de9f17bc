/*
 * Top-level picocli command that does nothing itself: call only returns exit code 0.
 */
package com.intellij.writerside.search

import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "app",
    version = ["1.0"],
    mixinStandardHelpOptions = true,
    description = ["Search application"]
)
class AppCommand : Callable<Int> {
    override fun call(): Int {
        return 0
    }
}
