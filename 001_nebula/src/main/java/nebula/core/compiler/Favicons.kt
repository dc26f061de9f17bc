/*
 * Pairs favicon images with size labels from FAVICON_SIZES by position, then merges images that
 * resolve to the same HTML path into one Info. Each Info carries the joined sizes and a MIME type
 * taken from the file extension.
 */
package nebula.core.compiler

import kotlinx.collections.immutable.toImmutableList
import nebula.core.config.product.ProductProfile
import nebula.core.content.article.tags.ImageSource
import nebula.core.compiler.renderer.article.VelocityBasedRenderer.FAVICON_SIZES

class Favicons(list: List<ImageSource>, product: ProductProfile, forPreview: Boolean) {
  private val list: List<Info> = getFaviconsWithSizes(list, product, forPreview)

  /**
   * Each call returns a new immutable copy of the list.
   */
  fun getList(): List<Info> {
    return list.toImmutableList()
  }

  data class Info(
    val image: ImageSource,
    val sizes: String,
    val type: String,
    val path: String
  )

  /**
   * Images beyond FAVICON_SIZES.size are dropped. groupBy keeps first-seen order, so if a.png and
   * b.png both resolve to path p with sizes 16x16 and 32x32, one Info results: image a.png with
   * sizes "16x16 32x32".
   */
  private fun getFaviconsWithSizes(list: List<ImageSource>, product: ProductProfile, forPreview: Boolean): List<Info> {
    val pathWithSizes = list
      .take(FAVICON_SIZES.size)
      .mapIndexed { i, image -> image to FAVICON_SIZES[i] }

    // filtering duplicated paths:
    val map = pathWithSizes.groupBy { (favicon, _) ->
      favicon.toHtmlMediaSourcePath(product, forPreview)
    }

    return map.map { (path, sizesList) ->
      Info(sizesList.first().first, sizesList.joinToString(" ") { (_, size) -> size }, getType(path), path)
    }
  }

  /**
   * The suffix match is case-sensitive, and any other extension gives an empty type.
   */
  private fun getType(path: String): String {
    return if (path.endsWith(".png")) "image/png"
    else if (path.endsWith(".svg")) "image/svg+xml"
    else if (path.endsWith(".ico")) "image/x-icon"
    else ""
  }
}
