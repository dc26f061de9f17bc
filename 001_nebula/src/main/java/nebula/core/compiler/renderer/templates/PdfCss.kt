package nebula.core.compiler.renderer.templates

/**
 * A named style rule for PDF output; PdfRenderer collects the rules used, keeping one per name.
 */
abstract class PdfCss {
    abstract val name: String
    abstract val value: String
}
