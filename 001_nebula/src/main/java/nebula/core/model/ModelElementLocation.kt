package nebula.core.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.LineColumn
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.File

/**
 * Represents the location of a model element in a file. The line and column are 0-based.
 */
data class ModelElementLocation @JvmOverloads constructor(
    val project: Project?,
    val filePath: String?,
    val fileName: String,
    val textRange: TextRange,
    val startLineColumn: LineColumn,
    val endLineColumn: LineColumn? = null,
    private val modelTagLocation: ModelTagLocation? = null
) {
    // Line/column range of the model element without the file name.
    fun toDisplayStringWithoutFileName(): String {
        val endPath = endLineColumn
        // With an end position this gives "1:5-3:2", otherwise only "1:5".
        return if (endPath != null) {
            "${formatLineColumn(startLineColumn)}-${formatLineColumn(endPath)}"
        } else {
            formatLineColumn(startLineColumn)
        }
    }

    // Line/column range of the model element **with** the file name.
    fun toDisplayString(): String {
        return "$fileName:${toDisplayStringWithoutFileName()}"
    }

    /**
     * Returns a unique string ID for the model element location.
     */
    val uniqueId: String = "@${System.identityHashCode(this).toString(16)}"

    /**
     * Returns the [PsiFile] for the model element location.
     */
    fun getPsiFile(): PsiFile? {
        // The tag element's original file takes precedence, and the path lookup runs only when it
        // yields nothing.
        val tagElement = modelTagLocation?.tagElement
        if (tagElement != null) {
            val originalFile = tagElement.originalPsiFile
            if (originalFile != null) {
                return originalFile
            }
        }

        if (project != null && filePath != null) {
            // The true flag lets the lookup refresh the virtual file system, so a file not yet
            // known there can still be found.
            val file = VfsUtil.findFileByIoFile(File(filePath), true)
            if (file != null) {
                return PsiManager.getInstance(project).findFile(file)
            }
        }

        return null
    }

    private fun formatLineColumn(lineColumn: LineColumn): String {
        val line = lineColumn.line
        val column = lineColumn.column
        // Stored values are 0-based and shown 1-based, so line 0, column 4 prints as "1:5".
        return "${(line + 1)}:${(column + 1)}"
    }

    companion object {
        fun fromModelTagLocation(location: ModelTagLocation): ModelElementLocation {
            // No end position is passed, so display shows only the start. If the file is null,
            // project and path are null too, and getPsiFile depends on the tag element alone.
            val file = location.tagElement.getOriginalFile()
            return ModelElementLocation(
                file?.getProject(),
                location.tagElement.getOriginalFile()?.virtualFile?.path,
                location.fileName,
                location.textRange,
                location.lineColumn,
                modelTagLocation = location,
            )
        }
    }
}
