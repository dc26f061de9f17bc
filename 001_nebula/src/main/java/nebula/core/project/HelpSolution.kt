package nebula.core.project

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import nebula.core.config.descriptor.IhpModelOwner

/**
 * Finds all help module root directories inside [solutionRoot], stopping the descent at [excludedRoots].
 *
 * A directory is considered a help module **root** when it directly contains at least one of the
 * IHP descriptor filenames in [IhpModelOwner.DESCRIPTOR_FILENAMES]. Directories that belong to an
 * excluded root are skipped entirely (children are not inspected).
 */
fun findHelpModuleRoots(
    solutionRoot: VirtualFile,
    excludedRoots: List<VirtualFile>,
): Set<VirtualFile> {
    val excluded: Set<VirtualFile> = excludedRoots.toSet()
    // Keeps the roots in the order the visitor reaches them, without duplicates.
    val result = LinkedHashSet<VirtualFile>()

    VfsUtilCore.visitChildrenRecursively(solutionRoot, object : VirtualFileVisitor<VirtualFile>() {
        override fun visitFileEx(file: VirtualFile): Result =
            if (file.isDirectory) {
                // An excluded directory and everything below it are pruned. The check also applies
                // to the solution root itself.
                if (VfsUtilCore.isUnderFiles(file, excluded)) {
                    SKIP_CHILDREN
                } else {
                    // A directory counts as a root if any one descriptor name resolves under it.
                    val isModuleRoot = IhpModelOwner.DESCRIPTOR_FILENAMES.any { name ->
                        VfsUtil.findRelativeFile(file, name) != null
                    }
                    if (isModuleRoot) {
                        result.add(file)
                        SKIP_CHILDREN // don't descend into a nested module
                    } else {
                        CONTINUE
                    }
                }
            } else {
                // Plain files are never roots. Continuing on them has nothing further to visit.
                CONTINUE
            }
    })

    return result
}
