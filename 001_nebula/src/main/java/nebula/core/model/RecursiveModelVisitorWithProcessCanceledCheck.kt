/*
 * Calls ProgressIndicatorProvider.checkCanceled before each catch-all visit, so cancelling the
 * current progress aborts the recursive walk by exception.
 */
package nebula.core.model

import com.intellij.openapi.progress.ProgressIndicatorProvider
import com.intellij.psi.xml.XmlTagChild

abstract class RecursiveModelVisitorWithProcessCanceledCheck: RecursiveModelVisitor() {
    override fun <T : XmlTagChild> visitElement(element: ModelBaseElement<T>) {
        ProgressIndicatorProvider.checkCanceled()
        super.visitElement(element)
    }
}
