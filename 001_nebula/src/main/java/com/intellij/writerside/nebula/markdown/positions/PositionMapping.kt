/*
 * Assigns sequential string ids to flexmark nodes in registration order and resolves them back to
 * the node, either directly or through a tag's marker property.
 */
package com.intellij.writerside.nebula.markdown.positions

import com.vladsch.flexmark.util.ast.Node
import com.vladsch.flexmark.util.data.DataKey
import nebula.core.model.ModelTagElement

class PositionMapping {
    private val myMapping: MutableMap<String, Node> = LinkedHashMap()

    fun isEmpty(): Boolean = myMapping.isEmpty()

    // Ids are 1-based and written in base 36
    fun register(node: Node): String {
        // The first node gets "1", and the 36th gets "10". Entries are never removed, so ids are
        // never reused.
        val idx = (myMapping.size + 1).toString(36)
        myMapping[idx] = node
        return idx
    }

    fun find(idx: String) = myMapping[idx]

    /**
     * Returns null when the tag lacks the marker property or the id was never registered.
     */
    fun find(tag: ModelTagElement) =
        tag.getProperty(ATTR_MARKER)?.let { find(it) }


    companion object {
        private val KEY_STRING = PositionMapping::class.qualifiedName + ":KEY"

        const val ATTR_MARKER = "Ñ"

        @JvmField
        val KEY_POSITION_MAPPING: DataKey<PositionMapping> = DataKey(KEY_STRING) { PositionMapping() }
    }
}
