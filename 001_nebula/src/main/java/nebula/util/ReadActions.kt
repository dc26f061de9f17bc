package nebula.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable

/** Kotlin form of [Utils.readActionIfNeeded]: directly on the dispatch thread, else inside a read action. */
@Suppress("UNCHECKED_CAST")
fun <T> readActionIfNeeded(block: () -> T): T = Utils.readActionIfNeeded(Computable { block() }) as T

/** Like [readActionIfNeeded], but skips the read action when read access is already held. */
fun <T> fastReadActionIfNeeded(block: () -> T): T {
  val application = ApplicationManager.getApplication()
  return if (application.isReadAccessAllowed) block() else readActionIfNeeded(block)
}
