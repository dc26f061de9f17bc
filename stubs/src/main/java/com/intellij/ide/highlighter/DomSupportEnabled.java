// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.ide.highlighter;

/** Marks a file type whose files DOM models may apply to. */
public interface DomSupportEnabled {
}
