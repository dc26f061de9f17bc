/*
 * Builds the index redirect text by filling the redirect template with the default page name,
 * prefixed by the product's configured index-page URL prefix.
 */
package nebula.core.compiler

import java.text.MessageFormat

internal fun DeliveryFinalizer.indexRedirText(results: ProductCompiler.CompilationResults) =
    MessageFormat.format(
        DeliveryFinalizer.INDEX_REDIR_TEMPLATE,
        results.releaseMap.defaultPage.let { defaultPageName ->
            val prefix = currentModule.buildProfiles.getString(productId, "index-page-url-prefix")
            prefix + defaultPageName
        }
    )
