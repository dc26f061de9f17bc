package nebula.core.util

/**
 * Address of a solution file in the preview, which the IDE's web server serves under the
 * solution's name: solution "docs" and segments ["images", "a.png"] give "/docs/images/a.png".
 */
data class PreviewUrl(val solutionName: String, val segments: List<String>) {
    /**
     * The file's path relative to the solution root.
     */
    val path: String get() = segments.joinToString("/")

    /**
     * Absolute on the preview server, so it resolves from any page depth.
     */
    fun toAbsoluteUrlString(): String = "/$solutionName/$path"
}
