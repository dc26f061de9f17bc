/*
 * Builds an identifier from an arbitrary string according to an IdGeneratorMode. The dash modes
 * lowercase the text, then apply a fixed chain of precompiled regex replacements: map disallowed
 * characters to dashes, collapse dash runs, then trim edge dashes. The URL modes delegate to
 * URLEncoder with UTF-8.
 */
package nebula.core.model

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

fun computeIdFromString(src: String, mode: IdGeneratorMode): String {
    return when (mode) {
        IdGeneratorMode.LOWER_CASE_DASHES -> {
            val t1 = src.lowercase()
            // Example: "Foo Bar!" becomes "foo-bar-" here and "foo-bar" after the trim.
            val t2 = replacePattern(t1, NOT_ASCII_ALPHANUMERIC_CHARACTERS, "-")
            val t3 = replacePattern(t2, SEQUENTIAL_DASHES, "-")
            // Input made only of disallowed characters ends up as an empty string.
            replacePattern(t3, LEADING_AND_TRAILING_DASHES, "")
        }

        IdGeneratorMode.URL_ENCODE_PLUS -> {
            URLEncoder.encode(src, StandardCharsets.UTF_8)
        }

        IdGeneratorMode.URL_ENCODE_PERCENT -> {
            // "+" -> "%20"
            val encoded = URLEncoder.encode(src, StandardCharsets.UTF_8)
            // URLEncoder turns a literal "+" into "%2B", so this replace only rewrites encoded
            // spaces.
            encoded.replace("+", "%20")
        }

        IdGeneratorMode.LOWER_CASE_DASHES_DOT_REMOVE -> {
            val t1 = src.lowercase()
            // Removing separators before dash mapping turns "v1.2" into "v12" rather than "v1-2".
            val t2 = replacePattern(t1, SEPARATORS, "")
            val t3 = replacePattern(t2, NOT_ASCII_ALPHANUMERIC_CHARACTERS, "-")
            val t4 = replacePattern(t3, SEQUENTIAL_DASHES, "-")
            replacePattern(t4, LEADING_AND_TRAILING_DASHES, "")
        }

        IdGeneratorMode.LOWER_CASE_DASHES_INTERNATIONAL -> {
            val t1 = src.lowercase()
            val t2 = replacePattern(t1, NOT_INTERNATIONAL_ALPHANUMERIC_CHARACTERS, "-")
            val t3 = replacePattern(t2, SEQUENTIAL_DASHES, "-")
            replacePattern(t3, LEADING_AND_TRAILING_DASHES, "")
        }
    }
}

private fun replacePattern(input: String, pattern: Pattern, replacement: String): String {
    return pattern.matcher(input).replaceAll(replacement)
}

// regex for not ascii alphanumeric characters and dashes
private val NOT_ASCII_ALPHANUMERIC_CHARACTERS = Pattern.compile("[^a-z0-9\\-]")

// regex for not international alphanumeric characters and dashes
// \p{L} -> letters
// \p{N} -> numbers
// \p{M} -> marks (for example ̈ for ü)
private val NOT_INTERNATIONAL_ALPHANUMERIC_CHARACTERS = Pattern.compile("[^\\p{L}\\p{N}\\p{M}-]")

// regex for multi-dashes
private val SEQUENTIAL_DASHES = Pattern.compile("-{2,}")

// regex for leading and trailing dashes
private val LEADING_AND_TRAILING_DASHES = Pattern.compile("^-+|-+$")

// regex for dots,commas and other separators
private val SEPARATORS = Pattern.compile("[.,:/\\\\;]")
