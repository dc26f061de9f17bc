/*
 * Lets callers ask whether a text checker, given by its id, is enabled in a given context.
 */
package com.intellij.writerside.nebula.text

interface TextCheckerAvailability {

  fun isTextCheckerEnabled(id: String, context: TextCheckerContext): Boolean

  /**
   * Each context holds a message key for its settings description.
   */
  enum class TextCheckerContext(val descriptionKey: String) {
    BATCH_BUILD("settings.group.article.text.checker.batch"),
    PREVIEW("settings.group.article.text.checker.preview"),
    ANNOTATORS("settings.group.article.text.checker.annotators")
  }
}
