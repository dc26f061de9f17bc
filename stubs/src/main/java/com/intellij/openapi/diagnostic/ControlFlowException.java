// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.openapi.diagnostic;

/** Marks exceptions that steer control flow and are not to be logged. */
public interface ControlFlowException {
}
