package com.intellij.writerside.nebula.filetype

import com.intellij.lang.html.HTMLLanguage

/**
 * The language of topic files: an HTML dialect, so their PSI is HTML/XML PSI.
 */
object TopicLanguage : HTMLLanguage(HTMLLanguage.INSTANCE, "Topic")
