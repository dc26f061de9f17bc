/*
 * Makes the catch-all visitElement pass this visitor to the element's acceptChildren.
 */
package nebula.core.model

import com.intellij.psi.xml.XmlTagChild

abstract class RecursiveModelVisitor: ModelVisitor() {
    override fun <T : XmlTagChild> visitElement(element: ModelBaseElement<T>) =
        element.acceptChildren(this)
}
