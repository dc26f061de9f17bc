package nebula.util

/** The parts of an element reference `file#element-id`; the file name is null for `#element-id`. */
data class ElementReferenceComponents(val fileName: String?, val elementId: String)

/** Splits `file#element-id` at the first '#'; null when the text has no '#'. */
fun parseElementReferenceText(text: String): ElementReferenceComponents? {
  val hash = text.indexOf('#')
  if (hash < 0) return null
  return ElementReferenceComponents(text.substring(0, hash).ifEmpty { null }, text.substring(hash + 1))
}
