package com.intellij.writerside.nebula.util

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger

// Control-flow exceptions (cancellation) are never logged: they are rethrown to the caller.

fun Logger.safeDebugLogException(message: String, e: Throwable) {
    if (e is ControlFlowException) throw e
    debug(message, e)
}

fun Logger.safeErrorLogException(e: Throwable) {
    if (e is ControlFlowException) throw e
    error(e)
}

fun Logger.safeWarnLogException(message: String, e: Throwable) {
    if (e is ControlFlowException) throw e
    warn(message, e)
}
