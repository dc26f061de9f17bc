package nebula.core.model

import kotlin.jvm.JvmStatic

/**
 * This enum is used to determine how to generate an id from a string
 */
enum class IdGeneratorMode {
    LOWER_CASE_DASHES, // foo bar -> foo-bar
    URL_ENCODE_PLUS, // foo bar -> foo+bar
    URL_ENCODE_PERCENT, // foo bar -> foo%20bar
    LOWER_CASE_DASHES_DOT_REMOVE, // foo.bar -> foobar
    LOWER_CASE_DASHES_INTERNATIONAL // Menü -> menü (non-ASCII letters kept)
    ;

    companion object {
        @Suppress("unused")
        @JvmStatic
        fun safeValueOf(name: String): IdGeneratorMode? {
            // Exact, case-sensitive match; an unknown name returns null instead of the exception
            // valueOf throws.
            for (v in values()) {
                if (v.name == name) return v
            }
            return null
        }

        // Used when no mode is chosen.
        @JvmStatic
        val defaultMode: IdGeneratorMode
            get() = LOWER_CASE_DASHES
    }
}
