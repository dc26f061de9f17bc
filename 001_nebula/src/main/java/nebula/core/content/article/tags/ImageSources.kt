/*
 * Turns image references from article tags into image sources. External sources are wrapped and
 * passed through unchanged. A name with no slash is searched for in the image folders. Any other
 * path is resolved from the project-directory macro, the module macro or the directory of the
 * tag's own file. A file that is found becomes a source with a path relative to the solution, and
 * a miss yields the problem supplied by the caller. The file also computes the web path for
 * published images and raises a CNF020 error if that path is absolute.
 */
package nebula.core.content.article.tags

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.PathUtil

import java.net.URI

import nebula.core.compiler.BuildDataKeys
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.compiler.searchInOriginsWithOrigin
import nebula.core.compiler.artifacts.SingleArchiveArtifactBuilder.Companion.isSeparateImageArchive
import nebula.core.config.product.ProductProfile
import nebula.core.model.ModelTagElement
import nebula.core.problems.MayBeProblem
import nebula.core.project.HelpSolution
import nebula.util.Utils

import org.intellij.images.fileTypes.ImageFileTypeManager

const val WRS_MODULE_MACRO = "\$WRS_MODULE\$"
const val PROJECT_DIR_MACRO = "\$PROJECT_DIR\$"

/**
 * The trailing slash lets a macro match only as a whole leading segment: "$WRS_MODULE$/img/a.png"
 * matches, but "$WRS_MODULE$img" does not.
 */
private const val SEGMENT_MACRO_WRS_MODULE = "$WRS_MODULE_MACRO/"
private const val SEGMENT_MACRO_PROJECT_DIR = "$PROJECT_DIR_MACRO/"

/**
 * This is null when the file lies outside the solution root, and toImageSource turns that case
 * into VIS014.
 */
private fun HelpSolution.relativePathTo(file: VirtualFile): String? = VfsUtil.getRelativePath(file, root, '/')

fun ProductProfile.imagesRootPath(): String {
    // an explicit non-blank override wins
    getUserData(BuildDataKeys.ContentSettings.IMAGE_PATH_OVERRIDE)?.let {
        if (it.isNotBlank()) {
            return it
        }
    }

    //check if separate archive for images
    val moduleDescriptor = helpModule?.descriptor
    val imagesDescriptor = moduleDescriptor?.imagesWithPublication

    val imagePath : String = imagesDescriptor?.webPublicationPath ?: "/"
    if (!isSeparateImageArchive() && imagesDescriptor != null) {
        val pathComponent = URI(imagePath)
        // The errors.none check stops CNF020 from being added again on repeated calls.
        if ((pathComponent.isAbsolute || pathComponent.host != null) && errors.none { it.key == ProblemId.Config.CNF020 }) {
            //web publication path is absolute. Looks like misconfiguration, so lets complain
            addError(RuntimeProblem.fromTemplate(ProblemId.Config.CNF020, imagesDescriptor, imagePath))
        }
        return pathComponent.path
    }
    return imagePath
}

fun ModelTagElement.resolveImageSource(src: String, onNotFound: () -> RuntimeProblem): MayBeProblem<ImageSource> = if (Utils.isExternalSource(src)) {
    //just pass as-is
    wrapExternalSource(src)
} else {
    searchImageFromSolution(src, onNotFound)
}

/**
 * This builds the not-found problem from the template only when a lookup fails, using this tag and
 * src.
 */
fun ModelTagElement.resolveImageSource(src: String, problemId: ProblemId): MayBeProblem<ImageSource> =
    resolveImageSource(src) {
        RuntimeProblem.fromTemplate(problemId, this, src)
    }

fun ModelTagElement.searchImageFromSolution(src: String, onNotFound: () -> RuntimeProblem): MayBeProblem<ImageSource> {
    //in WebHelp, there must be only forward slashes
    val localName = PathUtil.toSystemIndependentName(src)
    val lastSlashIdx = localName.lastIndexOf("/")
    // A bare name such as "a.png" goes to the legacy folder search, while "./a.png" and macro
    // paths resolve relatively.
    return if (lastSlashIdx < 0) {
        legacyFindImageInImagesFolder(localName, onNotFound)
    } else {
        val file = resolveRelativePath(localName)
        // A directory or an invalid file counts as not found.
        file?.takeIf { it.isFile() }?.toImageSource(this) ?: MayBeProblem.error(onNotFound())
    }
}


private fun ModelTagElement.legacyFindImageInImagesFolder(localName: String, onNotFound: () -> RuntimeProblem): MayBeProblem<ImageSource> {
    assert(!localName.contains("/")) //legacy lookup by bare file name in the images folders
    // The origin part of the pair is ignored; only the file becomes a source.
    val searchResult = searchInOriginsWithOrigin { it.findImageVirtualFile(localName) }?.let { (file, _) ->
        file?.toImageSource(this)
    }
    return searchResult ?: MayBeProblem.error(onNotFound())
}


fun VirtualFile.toImageSource(contextTag:ModelTagElement): MayBeProblem<ImageSource> {
    //path relative to the solution root
    val solution = contextTag.solution
    val relativePath = solution.relativePathTo(this)
    if (relativePath == null) {
        val problem = RuntimeProblem.fromTemplate(ProblemId.VisualAid.VIS014, contextTag, this.path)
        return MayBeProblem.error(problem)
    }
    val result: MayBeProblem<ImageSource> =
        MayBeProblem.result(ImageSource.ImageFromSolution(solution.ideaProject, this, relativePath))

    return result
}

private fun ModelTagElement.resolveRelativePath(path: String): VirtualFile? {
    val solutionRoot = this.solution.root
    val moduleRoot = this.owner.helpModule.root
    // If there is no container file, a path with no macro resolves to null, which the caller
    // reports as not found.
    val containingFileDirectory = this.owner.containerFile?.parent

    return resolveRelativePath(solutionRoot, moduleRoot, containingFileDirectory, path)
}


private fun wrapExternalSource(href: String): MayBeProblem<ImageSource> = MayBeProblem.result(ImageSource.ExternalImage(href))

internal fun VirtualFile.isFile() = this.isValid && !isDirectory


fun VirtualFile?.isImageFile(): Boolean = this != null && ImageFileTypeManager.getInstance().isImage(this)


/**
 * resolves the file by a relative path, with macros replaced
 */
fun resolveRelativePath(solutionRoot: VirtualFile, moduleRoot: VirtualFile, fileDirectory: VirtualFile?, path: String): VirtualFile? {
    val underProjectDir = path.startsWith(SEGMENT_MACRO_PROJECT_DIR)
    val underModule = path.startsWith(SEGMENT_MACRO_WRS_MODULE)

    // The project-directory macro is checked first, and a path with no macro is taken relative to
    // fileDirectory.
    return when {
        // substringAfter removes the first match, which here is the leading prefix, so
        // "$PROJECT_DIR$/img/a.png" becomes "img/a.png".
        underProjectDir -> solutionRoot.findFileByRelativePath(path.substringAfter(SEGMENT_MACRO_PROJECT_DIR))
        underModule -> moduleRoot.findFileByRelativePath(path.substringAfter(SEGMENT_MACRO_WRS_MODULE))
        else -> fileDirectory?.findFileByRelativePath(path)
    }
}
