package nebula.core.compiler

/**
 * Literal file names; case matters on case-sensitive file systems.
 */
private const val CURRENT_HELP_STATE = "current.help.state"
private const val MAP_JHM = "Map.jhm"
private const val HELP_TOC_JSON = "HelpTOC.json"
private const val SITE_WEBMANIFEST = "site.webmanifest"
