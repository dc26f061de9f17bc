package com.intellij.writerside.nebula.project.labels

import com.intellij.psi.xml.XmlTag
import nebula.core.compiler.ProblemId
import nebula.core.compiler.RuntimeProblem
import nebula.core.config.product.ProductProfile
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement

class Label(
    owner: ModelRootOwner<*>,
    parent: ModelTagElement?,
    product: String?,
    baseElement: XmlTag
) : ModelTagElement(owner, parent, product, baseElement) {

    /**
     * A label's name as defined by the property "full-name"
     */
    val name: String by lazy {
        // A missing "full-name" reports CNF021 and yields an empty string. Because the value is
        // lazy, the error is added only on first access.
        this.getProperty("full-name")?.trim() ?: run {
            addError(RuntimeProblem.fromTemplate(ProblemId.Config.CNF021, this))
            ""
        }
    }

    val hrefProperty by lazy {
        this.getProperty("href")
    }

    val currentProduct: ProductProfile? by lazy {
        owner.helpSolution.currentProduct
    }

    /**
     * A label's short-name as defined by the property "short-name"
     */
    val abbreviation: String by lazy {
        // A missing "short-name" reports CNF022 and yields an empty string, so all such labels
        // share the "" key in LabelsModelOwner.getLabels.
        this.getProperty("short-name")?.trim() ?: run {
            addError(
                RuntimeProblem.fromTemplate(ProblemId.Config.CNF022, this)
            )
            ""
        }
    }

    /**
     * A label's description as defined by its inner text data
     */
    val description: String? by lazy { this.textContent.trim() }

    /**
     *  A label's type (Label or Annotation) as defined in the XML element definition
     */
    val type: Type by lazy { Type.values().first { this.elementName == it.elementName } }

    /**
     * A label's color as defined in the "color" property
     */
    val color: Color? by lazy {
        // An absent "color" gives null with no error.
        this.getProperty("color")?.let {
            // A value matching no Color reports CNF024 with the raw value and also gives null.
            Color.values().firstOrNull { c -> c.value == it } ?: run {
                addError(
                    RuntimeProblem.fromTemplate(ProblemId.Config.CNF024, this, it)
                )
                null
            }
        }
    }

    /**
     * Type (Label or Annotation) of a [Label]
     */
    @Suppress("ConstPropertyName")
    enum class Type(val elementName: String) {
        LABEL(Label.LABEL),
        ANNOTATIONS(Label.ANNOTATION);
    }

    companion object {
        const val LABEL = "label"
        const val ANNOTATIONS = "annotations"
        const val ANNOTATION = "annotation"
    }
}
