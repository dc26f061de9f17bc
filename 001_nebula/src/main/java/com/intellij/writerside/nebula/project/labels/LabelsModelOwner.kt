package com.intellij.writerside.nebula.project.labels

import com.intellij.psi.xml.XmlTag
import nebula.core.model.ModelRootOwner
import nebula.core.model.ModelTagElement
import nebula.core.project.HelpModule

class LabelsModelOwner(helpModule: HelpModule) : ModelRootOwner<ModelTagElement>(helpModule, "labels.list") {

    companion object {
        /**
         * Both "label" and "annotation" tags are built as Label instances.
         */
        private val CLASS_MAP = mapOf<String, ElementProvider<XmlTag, Label>>(
            "label" to ElementProvider(::Label),
            "annotation" to ElementProvider(::Label)
        )
    }

    override fun getAdditionalElementProviders(): Map<String, ModelRootOwner.ElementProvider<XmlTag, out ModelTagElement>> {
        return CLASS_MAP
    }

    /**
     * Returns a map with the abbreviations of each [Label] as keys and the corresponding instances as values.
     */
    fun getLabels(contextId: String): Map<String, Label> {
        // With no root for contextId the result is empty. On duplicate abbreviations, the first
        // child in getChildren order wins and the rest are dropped.
        return getRoot(contextId)?.getChildren(Label::class.java)
            ?.groupBy { it.abbreviation }
            ?.filterValues { it.isNotEmpty() }
            ?.mapValues { entry -> entry.value.first() }
            ?: emptyMap()
    }

    /**
     * Gets a list of the [Label] elements, one per abbreviation
     */
    fun getLabelsAsList(contextId: String): List<Label> {
        return getLabels(contextId).values.toList()
    }
}
