// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.application

/** Runs the action at once: read access is always granted. */
suspend fun <T> readAction(action: () -> T): T = action()
