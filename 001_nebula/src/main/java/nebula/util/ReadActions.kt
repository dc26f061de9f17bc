package nebula.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable

/** Runs [block] directly on the dispatch thread, else inside a read action. */
fun <T> readActionIfNeeded(block: () -> T): T {
  val application = ApplicationManager.getApplication()
  return if (application.isDispatchThread) block() else application.runReadAction(Computable { block() })
}

/** Like [readActionIfNeeded], but skips the read action when read access is already held. */
fun <T> fastReadActionIfNeeded(block: () -> T): T {
  val application = ApplicationManager.getApplication()
  return if (application.isReadAccessAllowed) block() else readActionIfNeeded(block)
}
