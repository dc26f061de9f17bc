/*
 * Maps model elements back to positions in their source files. A tag element anchors at its own
 * start. Any other element anchors at the end of the nearest earlier tag sibling or, if none
 * exists, at the start of its parent's children. An explicit text range is turned into start and
 * end line/column pairs through the file's document, with the anchor as the fallback. Elements
 * transformed from markdown are traced back to the original markdown file.
 */
package nebula.core.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.LineColumn
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.writerside.nebula.markdown.TransformedMarkdown
import com.intellij.writerside.nebula.markdown.positions.OffsetAttributes
import nebula.util.readActionIfNeeded

@get:JvmName("INLINE_FORMATTING_ELEMENTS")
val INLINE_FORMATTING_ELEMENTS = setOf(
  "property",
  "shortcut",
  "emphasis",
  "i",
  "control",
  "b",
  "format",
  "tooltip",
  "code",
  "s",
  "u",
  "sub",
  "sup",
  "path",
  "ui-path",
)

fun ModelTagElement.findOffsetInMarkdown(): OffsetAttributes? {
  // Gives null when there is no base element or no original markdown is found for it.
  return TransformedMarkdown.run { baseElement?.findOriginalMarkdown() }?.findOffsetAttributes(this)
}

/**
 * When no original markdown file exists, the element's own containing file is used.
 */
val ModelTagElement.originalPsiFile: PsiFile?
  get() = TransformedMarkdown.run { baseElement?.findOriginalMarkdownFile() } ?: baseElement?.containingFile

/**
 * The result lists the element's own location first, then one location per inclusion-path entry,
 * in that path's order.
 */
fun ModelBaseElement<*>.findLocationsWithInclusionChain(): List<ModelElementLocation> = readActionIfNeeded {
  val myLocation = findLocation()
  val inclusionPath = readActionIfNeeded {
    // Included tags take their inclusion path from the enclosing tag
    val elementForPath = if (this is ModelTagElement && this !is ModelIncludeTagElement) this else parent
    elementForPath.inclusionPath
  }
  listOf(myLocation, *(inclusionPath.map { it.findLocation() }.toTypedArray()))
}

private fun ModelTagElement.createModelTagLocation(lineColumn: LineColumn): ModelTagLocation =
  ModelTagLocation(this, lineColumn)

fun ModelBaseElement<*>.findLocation(): ModelElementLocation = readActionIfNeeded {
  when (this) {
    is ModelTagElement -> ModelElementLocation.fromModelTagLocation(createModelTagLocation(startPosition))
    else -> {
      // Non-tag elements such as text have no position of their own, so they borrow the closest
      // tag before them.
      val prevTag = findPrevSiblingWith { it is ModelTagElement }

      if (prevTag is ModelTagElement) {
        ModelElementLocation.fromModelTagLocation(prevTag.createModelTagLocation(prevTag.endPosition))
      }
      else {
        // No tag precedes this element among its siblings, so it is anchored at the point where
        // the parent's children begin.
        ModelElementLocation.fromModelTagLocation(parent.let { it.createModelTagLocation(it.childrenStartPosition) })
      }
    }
  }
}

/**
 * Returns [range] in current element as a [ModelElementLocation], **only if**
 * it can be computed for the element's file.
 *
 * If offset is not available, falls back to returning [findLocation] result.
 */
fun ModelBaseElement<*>.toModelElementLocation(range: TextRange?): ModelElementLocation {
  // Falls back when the range is null, the element has no base element, or the file has no
  // document.
  return range?.let { computeLocationWithRange(it) } ?: findLocation()
}

private fun ModelBaseElement<*>.computeLocationWithRange(range: TextRange): ModelElementLocation? {
  val element = baseElement ?: return null
  val psiFile = element.containingFile.originalFile
  val project = element.project
  val filePath = psiFile.virtualFile?.path
  val psiFileName = psiFile.name
  val (startPosition, endPosition) = computeLineColumnRange(project, psiFile, range) ?: return null

  return ModelElementLocation(
    project = project,
    filePath = filePath,
    fileName = psiFileName,
    textRange = range,
    startLineColumn = startPosition,
    endLineColumn = endPosition,
  )
}

private fun computeLineColumnRange(project: Project, psiFile: PsiFile, range: TextRange): Pair<LineColumn, LineColumn>? {
  val document = PsiDocumentManager.getInstance(project).getDocument(psiFile) ?: return null
  val (startOffset, endOffset) = range.run { startOffset to endOffset }
  val (startLine, endLine) = document.getLineNumber(startOffset) to document.getLineNumber(endOffset)
  val startPosition = LineColumn.of(startLine, startOffset - document.getLineStartOffset(startLine))
  val endPosition = LineColumn.of(endLine, endOffset - document.getLineStartOffset(endLine))
  return startPosition to endPosition
}

/**
 * Returns a new set; adding an element already present leaves the size unchanged.
 */
fun <T> union(set: Set<T>, element: T): Set<T> = set.plus(element)

/**
 * Scans backward one sibling at a time and gives null if no earlier sibling matches.
 */
private fun ModelBaseElement<*>.findPrevSiblingWith(condition: (ModelBaseElement<*>) -> Boolean): ModelBaseElement<*>? {
  var cur = prevSibling

  while (cur != null) {
    if (condition(cur)) {
      return cur
    }

    cur = cur.prevSibling
  }

  return null
}

/**
 * The iterator starts past the last element, so previous() walks the list backward.
 */
private fun <T> List<T>.reversedIterator(): ListIterator<T> = listIterator(size)
