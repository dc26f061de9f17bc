@file:JvmName("WritersideSearchApplicationKt")

package com.intellij.writerside.search

import picocli.CommandLine

/**
 * picocli runs the subcommand named in args. The exit code returned by execute is discarded.
 */
fun main(args: Array<String>) {
  CommandLine(AppCommand())
    .addSubcommand(RunSearchServer())
    .addSubcommand(ConvertIndexesToTfidf())
    .execute(*args)
}
