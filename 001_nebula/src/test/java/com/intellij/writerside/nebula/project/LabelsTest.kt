/*
 * Checks that the beta label of the shared IDE project reaches the labels map of the config JSON
 * with all four of its fields, and that label ee of group hi is typed as an annotation.
 */
package com.intellij.writerside.nebula.project

import com.intellij.writerside.nebula.IdeTestProject
import com.intellij.writerside.nebula.project.labels.Label
import org.junit.Assert.assertEquals
import org.junit.Test

class LabelsTest {

    @Test
    fun labelsGoToConfigJson() {
        val product = IdeTestProject.solution.currentProduct
        @Suppress("UNCHECKED_CAST")
        val labels = product.getConfigJson(false, emptySet()).toTestableSerializableMap()["labels"] as Map<String, Map<String, Any>>
        assertEquals(mapOf("abbreviation" to "beta", "name" to "Beta feature", "description" to "Not final yet.", "color" to "purple"), labels["beta"])
        val annotation = IdeTestProject.solution.currentModule.labels.getLabels("hi").getValue("ee")
        assertEquals(Label.Type.ANNOTATIONS, annotation.type)
    }
}
