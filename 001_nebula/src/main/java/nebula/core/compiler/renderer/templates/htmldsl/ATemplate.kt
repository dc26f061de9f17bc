package nebula.core.compiler.renderer.templates.htmldsl

/**
 * Placeholder text; file-private, so only code in this file can use it.
 */
private val NO_TITLE_PLACEHOLDER: String = "!link title is empty!"
