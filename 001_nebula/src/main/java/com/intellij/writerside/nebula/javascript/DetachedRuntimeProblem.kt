/*
 * Stores a problem id and message parameters until a model element is known, then builds a
 * RuntimeProblem located at that element. The reported line is the element's start line plus
 * lineOffset. The file path comes from the element's original PSI file, falling back to the
 * containing file of its base tag.
 */
package com.intellij.writerside.nebula.javascript

import com.intellij.openapi.util.text.LineColumn
import com.intellij.psi.xml.XmlTag
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.model.ModelElementLocation
import nebula.core.model.ModelTagElement
import nebula.core.model.originalPsiFile

class DetachedRuntimeProblem internal constructor(
    val id: ProblemId, val lineOffset: Int, vararg val parameters: String
) {
    /**
     * Defaults lineOffset to 0, so the problem points at the element's own start line.
     */
    internal constructor(id: ProblemId, vararg parameters: String) : this(id, 0, *parameters)

    fun attachToLocation(element: ModelTagElement): RuntimeProblem {
        val xmlTag: XmlTag? = element.baseElement

        val psiFile = xmlTag?.containingFile
        val location = element.getStartPosition()
        return RuntimeProblem.fromTemplate(
            id, ModelElementLocation(
                xmlTag?.project, (element.originalPsiFile ?: psiFile)?.virtualFile?.path,
                element.containerFile.name, element.textRange, LineColumn.of(location.line + lineOffset, location.column),
                null
            ),
            *parameters
        )
    }
}
