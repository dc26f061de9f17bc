// Stand-in for the host IDE's platform API (com.intellij.*): written from its callers in this repo.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

/** The element's ancestors, nearest first, the element itself first when [withSelf]. */
fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> =
  generateSequence(if (withSelf) this else parent) { it.parent }
