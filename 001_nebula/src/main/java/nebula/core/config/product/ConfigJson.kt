package nebula.core.config.product

/**
 * Key names for the labels, footer and productAssets sections.
 */
private const val KEY_LABELS = "labels"
private const val KEY_FOOTER = "footer"
private const val KEY_PRODUCT_ASSETS = "productAssets"
