/*
 * Lists the build output modes, each with an id and a display name.
 */
package nebula.core.compiler

enum class BuildModeInfo(val id: String, val displayName: String) {
    WEB("vtl", "WebHelp"),
    PDF("pdf", "PDF")
}
