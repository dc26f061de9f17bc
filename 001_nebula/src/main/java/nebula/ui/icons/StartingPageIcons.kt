package nebula.ui.icons

/**
 * The icons a link on a section starting page may name in its type attribute.
 */
object StartingPageIcons {
    val iconTypes: Set<String> = setOf(
        "start", "install", "configure", "run", "learn", "explore", "library", "idea", "tutorial", "faq", "api"
    )
}
