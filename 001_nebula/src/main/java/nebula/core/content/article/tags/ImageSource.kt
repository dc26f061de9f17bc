/*
 * Describes where an image comes from and turns it into the URL written into HTML. Solution images
 * carry a project file and its relative path, while external images carry only an href;
 * toHtmlMediaSourcePath picks the preview or production form and encodes its segments.
 * fromPreviewUrl maps a preview URL back to a solution image.
 */
package nebula.core.content.article.tags

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil
import kotlin.jvm.JvmStatic
import nebula.core.config.product.ProductProfile
import nebula.core.project.HelpSolution
import nebula.core.util.PreviewUrl
import nebula.util.ImageUtils
import nebula.util.encodeSegments
import nebula.util.ensureEndsWith
import org.intellij.images.index.ImageInfoIndex

sealed class ImageSource {

  abstract val nullableFile: VirtualFile?

  class ImageFromSolution(
    val project: Project,
    val file: VirtualFile,
    val relativePath: String,
  ) : ImageSource() {
    override val nullableFile: VirtualFile = file

    override fun toPreviewPath(product: ProductProfile): String =
      createPreviewUrl(product, relativePath).toAbsoluteUrlString()

    private fun createPreviewUrl(product: ProductProfile, relativePath: String): PreviewUrl {
      // The solution name and the path segments split on "/" form the preview URL.
      return PreviewUrl(product.solution.name, relativePath.split("/").toList())
    }

    // Only the file name is kept, so "a/b/logo.png" under images root "img" becomes
    // "img/logo.png".
    override fun toProductionPath(product: ProductProfile): String =
      "${product.imagesRootPath().ensureEndsWith("/")}${file.name}"

    fun getDimensions(solution: HelpSolution): ImageUtils.ImageDimensions {
      // The image index is tried first; when it has no info for the file, ImageUtils reads the
      // dimensions instead.
      return ImageInfoIndex.getInfo(file, solution.ideaProject)?.let {
        ImageUtils.ImageDimensions(it.width, it.height)
      } ?: ImageUtils.getDimensions(file, solution)
    }
  }

  class ExternalImage(val href: String?) : ImageSource() {
    override val nullableFile: VirtualFile? = null

    /**
     * A null href gives an empty path, and preview and production paths are the same.
     */
    override fun toPreviewPath(product: ProductProfile): String = href ?: ""
    override fun toProductionPath(product: ProductProfile): String = toPreviewPath(product)
  }

  protected abstract fun toPreviewPath(product: ProductProfile): String
  protected abstract fun toProductionPath(product: ProductProfile): String
  fun toHtmlMediaSourcePath(product: ProductProfile, forPreview: Boolean): String =
    (if (forPreview) toPreviewPath(product) else toProductionPath(product)).encodeSegments()

  /**
   * Always throws, naming the subtype that the caller did not handle.
   */
  fun exhaustedSealedOptions(): RuntimeException =
    when (this) {
      is ExternalImage -> throw IllegalStateException("ExternalImage not checked")
      is ImageFromSolution -> throw IllegalStateException("ImageFromSolution not checked")
    }

  companion object {

    @JvmStatic
    fun fromPreviewUrl(project: Project, root: VirtualFile, previewUrl: PreviewUrl): ImageFromSolution? {
      // Backslashes become forward slashes; a blank path, a missing file or a directory gives
      // null.
      val relativePath = PathUtil.toSystemIndependentName(previewUrl.path)
        .takeIf(String::isNotBlank) ?: return null
      return root.findFileByRelativePath(relativePath)
        ?.takeIf(VirtualFile::isFile)
        ?.let { ImageFromSolution(project, it, relativePath) }
    }
  }
}
