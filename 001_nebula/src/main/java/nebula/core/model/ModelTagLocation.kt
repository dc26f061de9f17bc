package nebula.core.model

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.LineColumn

/**
 * Represents anchor position in [tagElement].
 * Anchor is located by [lineColumn], where [LineColumn.column] is an index of a char in **current line**.
 */
class ModelTagLocation(val tagElement: ModelTagElement, val lineColumn: LineColumn) {
  val fileName: String = tagElement.originalPsiFile?.name ?: "<???>"

  val textRange: TextRange = tagElement.textRange

  /**
   * Derived from object identity, not from the tag or position.
   */
  val uniqueId: String = "@" + Integer.toString(System.identityHashCode(this), 16)

  fun toDisplayString(): String {
    // Stored zero-based, shown one-based: line 0, column 0 prints as name:1:1.
    return "${fileName}:${lineColumn.line + 1}:${lineColumn.column + 1}"
  }
}
