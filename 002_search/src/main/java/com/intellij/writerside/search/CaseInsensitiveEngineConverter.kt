/*
 * Lets picocli accept engine names in any case by upper-casing them in the root locale, so "tfidf"
 * becomes TFIDF.
 */
package com.intellij.writerside.search

import picocli.CommandLine
import java.util.Locale

class CaseInsensitiveEngineConverter : CommandLine.ITypeConverter<Engine> {
    override fun convert(value: String): Engine {
        return Engine.valueOf(value.uppercase(Locale.ROOT))
    }
}
