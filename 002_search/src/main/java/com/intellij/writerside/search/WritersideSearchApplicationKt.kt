@file:JvmName("WritersideSearchApplicationKt")

package com.intellij.writerside.search

import picocli.CommandLine
import kotlin.system.exitProcess

/**
 * picocli runs the subcommand named in args. A failing command ends the process with its exit code;
 * on 0 a started server keeps running.
 */
fun main(args: Array<String>) {
  val exitCode = CommandLine(AppCommand())
    .addSubcommand(RunSearchServer())
    .addSubcommand(ConvertIndexesToTfidf())
    .execute(*args)
  if (exitCode != 0)
    exitProcess(exitCode)
}
