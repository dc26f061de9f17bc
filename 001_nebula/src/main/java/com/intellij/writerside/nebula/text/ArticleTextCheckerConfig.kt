package com.intellij.writerside.nebula.text

/**
 * The settings of one [ArticleTextChecker]; each checker defines its own.
 */
interface ArticleTextCheckerConfig
