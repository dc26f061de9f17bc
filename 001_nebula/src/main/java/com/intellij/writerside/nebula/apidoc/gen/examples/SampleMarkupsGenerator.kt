package com.intellij.writerside.nebula.apidoc.gen.examples

/**
 * Gives the `<sample>` markup of one request or response sample.
 */
interface SampleMarkupsGenerator {
    fun generateSampleMarkups(): String?
}
