/*
 * Sets the product's video cover from the custom-video-cover build profile property and, for
 * covers stored in the solution, also looks for a dark variant. Both paths resolve against the
 * build profiles for the product's id and store an HTML media path in productAssets. Problems are
 * recorded through productAssets.addError rather than thrown, so a missing dark image leaves the
 * light cover in place.
 */
package nebula.core.config.product

import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.content.article.tags.ImageSource
import nebula.core.content.article.tags.searchImageFromSolution
import nebula.util.ImageName
import nebula.util.readActionIfNeeded

const val PROPERTY_CUSTOM_VIDEO_COVER = "custom-video-cover"

fun ConfigJson.buildProductAssets(
    buildProfiles: BuildProfiles,
    product: ProductProfile,
    isForPreview: Boolean,
) {
    val productId = readActionIfNeeded { product.id }!!
    // A product without the property ends here and leaves both cover fields untouched.
    val mayBeCover = buildProfiles.getImageSourceFor(PROPERTY_CUSTOM_VIDEO_COVER, productId) ?: return
    val cover = productAssets.run {
        // Any errors from resolving the image go to addError, and a null result stops the
        // function.
        mayBeCover.unwrapErrors(::addError)
    } ?: return

    productAssets.videoCover = cover.toHtmlMediaSourcePath(product, isForPreview)

    // Only covers taken from the solution can have a dark variant next to them
    val darkStr = when (cover) {
        is ImageSource.ExternalImage -> null
        is ImageSource.ImageFromSolution -> {
            // The raw property value is read again to derive the dark file name; a blank value
            // gives null, so no dark lookup runs.
            val value = buildProfiles.getString(productId, PROPERTY_CUSTOM_VIDEO_COVER, "").trim().takeIf(String::isNotBlank)
            value?.let { ImageName.of(it).dark().toString() }
        }
    }

    darkStr?.let { darkName ->
        buildProfiles.root!!.searchImageFromSolution(darkName) {
            RuntimeProblem.fromTemplate(
                ProblemId.VisualAid.VIS011,
                "buildprofiles.xml:$PROPERTY_CUSTOM_VIDEO_COVER",
                darkName
            )
        }
        .unwrapErrors(productAssets::addError)
        ?.let { productAssets.videoCoverDark = it.toHtmlMediaSourcePath(product, isForPreview) }
    }
}
