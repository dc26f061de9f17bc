/*
 * Reads image-valued properties of a product from build profiles, resolves each named image
 * against the profile root and attaches problems to the result. A property's trimmed text names
 * either one image (getImageSourceFor) or a comma-separated list (getManyImageSourceFor). Both
 * pass each name through resolveImageWithProblems, which reports VIS001 when the name is not
 * found, and then through an extension check that reports VIS012. checkRatio is separate: it
 * measures a solution image and reports VIS003 when its height-to-width ratio falls outside the
 * logo limits.
 */
package nebula.core.config.product

import com.intellij.openapi.vfs.VirtualFile
import java.text.MessageFormat
import nebula.core.compiler.ProblemId
import nebula.core.compiler.ProblemId.VisualAid.VIS001
import nebula.core.compiler.ProblemId.VisualAid.VIS003
import nebula.core.compiler.ProblemId.VisualAid.VIS012
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.buildprofiles.BuildProfiles
import nebula.core.content.article.tags.ImageSource
import nebula.core.content.article.tags.resolveImageSource
import nebula.core.model.ModelTagElement
import nebula.core.problems.MayBeProblem
import nebula.util.ImageUtils
import nebula.util.Utils
import org.intellij.images.fileTypes.ImageFileTypeManager

fun BuildProfiles.getImageSourceFor(propertyName: String, productId: String): MayBeProblem<ImageSource>? {
  // Null means nothing is configured: there is no root, no such property, or only blank text.
  // Problems arise only once a name is present.
  val root = root ?: return null
  val prop = getProperty(productId, propertyName) ?: return null
  val sourceName = prop.textContent.trim().takeIf { it.isNotBlank() } ?: return null
  return resolveImageWithProblems(root, sourceName, prop)
    .applyCheck { checkIsSupported(it, prop) }
}

private fun resolveImageWithProblems(root: ModelTagElement, sourceName: String, prop: ModelTagElement): MayBeProblem<ImageSource> =
  root.resolveImageSource(
    src = sourceName,
    onNotFound = {
      problem(VIS001,
              sourceName,
              prop)
    }
  )

fun BuildProfiles.getManyImageSourceFor(propertyName: String, productId: String): MayBeProblem<List<ImageSource>>? {
  val root = root ?: return null
  val prop = getProperty(productId, propertyName) ?: return null
  val sources = prop.textContent.trim().takeIf { it.isNotBlank() } ?: return null
  // Example: the text "a.png, , b.ico" splits into three pieces. Trimming and dropping the blank
  // one leaves two names, and each is resolved and checked against the icon formats.
  val result = sources.split(",")
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .map {  resolveImageWithProblems(root, it, prop)
      .applyCheck { checkIsSupportedForIcon(it, prop) }
    }

  // Images are taken only up to the first entry that has errors; errors are collected from all entries
  val onlyResults = result.takeWhile { it.errors.isEmpty() }.mapNotNull { it.result }.toList()
  val allErrors = result.map { it.errors }.flatten()
  return MayBeProblem.result(
    result = onlyResults,
    errors = allErrors
  )
}

private fun problem(
  problemId: ProblemId,
  figureId: String,
  prop: ModelTagElement,
): RuntimeProblem = RuntimeProblem.fromTemplate(
  problemId,
  prop,
  figureId
)

fun ImageSource.checkRatio(): RuntimeProblem? = when(this) {
  is ImageSource.ImageFromSolution -> checkRatio()
  else -> null
}

fun ImageSource.ImageFromSolution.checkRatio(): RuntimeProblem? {
  val dimensions = ImageUtils.getDimensions(file, project)
  // For an image 100 high and 400 wide, the ratio is 0.25. A width of zero gives a non-finite
  // ratio, and NaN lies outside any range, so it is reported.
  val ratio = dimensions.height.toDouble() / dimensions.width.toDouble()
  val reasonableRange = Utils.LOGO_MIN_HEIGHT_TO_WIDTH_RATIO..Utils.LOGO_MAX_HEIGHT_TO_WIDTH_RATIO
  return if (ratio in reasonableRange) null
  else RuntimeProblem.fromTemplate(
    VIS003,
    file.name,
    *arrayOf(
      dimensions.height.toString(),
      dimensions.width.toString(),
      MessageFormat.format("{0,number,#.##}", ratio)
    )
  )
}

private fun checkIsSupported(source: ImageSource, prop: ModelTagElement): RuntimeProblem? {
  // External images are never checked. A solution file must have an allowed extension, compared in
  // lower case, and must also be recognised as an image by the IDE's image file types.
  val permittedExtensions = listOf("png", "svg")
  return when(source) {
    is ImageSource.ExternalImage -> null
    is ImageSource.ImageFromSolution -> if (isSupportedImage(source.file, permittedExtensions)) null else problem(VIS012, source.file.name, prop)
  }
}

private fun checkIsSupportedForIcon(source: ImageSource, prop: ModelTagElement): RuntimeProblem? {
  // Same rule as checkIsSupported, except that ico files are also accepted.
  val permittedExtensions = listOf("png", "svg", "ico")
  return when(source) {
    is ImageSource.ExternalImage -> null
    is ImageSource.ImageFromSolution -> if (isSupportedImage(source.file, permittedExtensions)) null else problem(VIS012, source.file.name, prop)
  }
}

private fun isSupportedImage(file: VirtualFile, permittedExtensions: List<String>): Boolean = isSupportedImageExtension(file, permittedExtensions) &&
    ImageFileTypeManager.getInstance().isImage(file)

/**
 * A file without an extension gives null, which is never in the list, so the file fails.
 */
private fun isSupportedImageExtension(file: VirtualFile, permittedExtensions: List<String>): Boolean = file.extension?.lowercase() in permittedExtensions
