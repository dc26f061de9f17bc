package nebula.core.compiler

import nebula.core.config.product.ProductProfile

/**
 * Product statuses as written in the status attribute of an instance.
 */
enum class ProductState(val xmlAttributeValue: String) {
    RELEASE(ProductProfile.RELEASE),
    EAP(ProductProfile.EAP),
    DEPRECATED(ProductProfile.DEPRECATED)
}
