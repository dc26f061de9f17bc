/*
 * Wraps generateTransformedMarkdown as a CachedValueProvider, always computing with positions for
 * the stored psiFile and idGeneratorMode.
 */
package com.intellij.writerside.nebula.markdown

import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider

import nebula.core.model.IdGeneratorMode

/**
 * Provides a [TransformedMarkdown] instance.
 */
private class TransformedMarkdownProvider(val psiFile: PsiFile, val idGeneratorMode: IdGeneratorMode) : CachedValueProvider<TransformedMarkdown> {
  /**
   * The result depends on psiFile alone, so a cached value becomes stale once that file changes.
   */
  override fun compute(): CachedValueProvider.Result<TransformedMarkdown> =
    CachedValueProvider.Result.create(generateTransformedMarkdown(psiFile, idGeneratorMode, withPositions = true), psiFile)
}
